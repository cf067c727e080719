/*
 * Request key for a DownloadTask. equals and hashCode agree on the code plus the template id, so
 * equal keys collide in hashed maps and sets.
 */
package com.bravonex.cloudlib.template.task;

import com.bravonex.cloudlib.template.TemplateInfo;

/**
 * A download-task request (message 8977) for one template: 176 delete, 177 apply, 178 download.
 * Equal for the same code and template id, so a repeated request finds the running task.
 */
public class TemplateMessageFactory {
    public int code;
    public TemplateInfo holder;

    public static TemplateMessageFactory create(int code, TemplateInfo info) {
        TemplateMessageFactory f = new TemplateMessageFactory();
        f.code = code;
        f.holder = info;
        return f;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TemplateMessageFactory)) return false;
        TemplateMessageFactory f = (TemplateMessageFactory) o;
        // Two null holders match; a null against a non-null never does.
        return code == f.code && (holder == null ? f.holder == null : f.holder != null && holder.getTemplateId() == f.holder.getTemplateId());
    }

    @Override
    public int hashCode() {
        // Code 178 with template id 5 gives 178 * 31 + 5 = 5523.
        return code * 31 + (holder == null ? 0 : Long.hashCode(holder.getTemplateId()));
    }
}
