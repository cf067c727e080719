/*
 * Plain result record built by of; DownloadTask puts a TemplateContainer in payload only for a
 * successful 177, and the TemplateInfo otherwise.
 */
package com.bravonex.cloudlib.template.task;

/** Outcome of a download task (message 8978): code 176 delete, 177 apply, 178 download. */
public class TemplateEvent {
    public Object payload;
    public int code;
    public boolean success;

    public static TemplateEvent of(Object payload, int code, boolean success) {
        TemplateEvent e = new TemplateEvent();
        e.payload = payload;
        e.code = code;
        e.success = success;
        return e;
    }
}
