/*
 * Pairs a file with its share type and turns it into a NewShareInfoItem that carries the file's
 * absolute path. The path constructor only wraps the string in a File.
 */
package com.bravonex.app.cloud.share.newshare;

import java.io.File;

/** A saved file to hand to another app; type as in NewShareInfoItem (2 picture, 3 video). */
public class ShareFileRequest {
    public final File file;
    public final int type;

    public ShareFileRequest(File file, int type) {
        this.file = file;
        this.type = type;
    }

    public ShareFileRequest(String path, int type) {
        this(new File(path), type);
    }

    public NewShareInfoItem toShareInfo() {
        return new NewShareInfoItem(file.getAbsolutePath(), type);
    }
}
