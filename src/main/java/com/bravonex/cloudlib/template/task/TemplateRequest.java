/*
 * Value describing one list load. create fills every field and always makes a new Extra. Equality
 * ignores pageSize, forceRemote and the flags.
 */
package com.bravonex.cloudlib.template.task;

/**
 * A load request (message 8960). type picks the list: 160/161 poster lists, 162 categories, 163 one
 * page of category categoryId. Equal requests (type, category, page) replace each other.
 */
public class TemplateRequest {
    public int type;
    public int categoryId;
    public int page;
    public int pageSize;
    public boolean forceRemote;
    public Extra extra;

    /** Flags handed back unchanged with the result. */
    public static class Extra {
        public boolean clearOld;
        public boolean fromUser;
        public boolean showNetError;
    }

    public static TemplateRequest create(int type, int categoryId, int page, int pageSize,
                                         boolean clearOld, boolean fromUser, boolean forceRemote, boolean showNetError) {
        TemplateRequest r = new TemplateRequest();
        r.type = type;
        r.categoryId = categoryId;
        r.page = page;
        r.pageSize = pageSize;
        r.forceRemote = forceRemote;
        r.extra = new Extra();
        r.extra.clearOld = clearOld;
        r.extra.fromUser = fromUser;
        r.extra.showNetError = showNetError;
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TemplateRequest)) return false;
        TemplateRequest r = (TemplateRequest) o;
        // Two requests for the same page that differ only in pageSize or forceRemote count as the
        // same request.
        return type == r.type && categoryId == r.categoryId && page == r.page;
    }

    @Override
    public int hashCode() {
        // Type 163, category 4 and page 2 give (163 * 31 + 4) * 31 + 2 = 156769.
        return (type * 31 + categoryId) * 31 + page;
    }
}
