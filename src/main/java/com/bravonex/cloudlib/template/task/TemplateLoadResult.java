/*
 * Value built by create from a load's outcome and the request's Extra flags, for the handler of
 * message 8961.
 */
package com.bravonex.cloudlib.template.task;

/**
 * Result of a load (message 8961): data is the list (or the exception on failure); replace marks
 * the cached copy shown before the remote one; hasMore is false once the server said the list ends.
 */
public class TemplateLoadResult {
    public Object data;
    public int type;
    public boolean hasMore;
    public boolean success;
    public boolean replace;
    public boolean clearOld;
    public boolean showNetError;

    public static TemplateLoadResult create(Object data, int type, boolean isEnd, boolean success,
                                            boolean replace, TemplateRequest.Extra extra) {
        TemplateLoadResult r = new TemplateLoadResult();
        r.data = data;
        r.type = type;
        // create takes isEnd and stores its negation, so callers pass the server's end flag as it
        // is.
        r.hasMore = !isEnd;
        r.success = success;
        r.replace = replace;
        // A null extra leaves clearOld and showNetError false; fromUser is not carried into the
        // result.
        if (extra != null) {
            r.clearOld = extra.clearOld;
            r.showNetError = extra.showNetError;
        }
        return r;
    }
}
