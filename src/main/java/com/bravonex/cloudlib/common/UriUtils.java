/*
 * Turns files into Uris for sharing, using the authority made of the package name plus
 * .fileprovider.
 */
package com.bravonex.cloudlib.common;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.bravonex.baselib.common.TheApplication;

import java.io.File;

/** Uris that other apps may read: through the app's FileProvider, a file Uri where it does not cover the path. */
public class UriUtils {
    public static Uri getUri(File file) {
        // A null file gives a null Uri; getUriForFile itself expects a non-null file.
        return file == null ? null : getUriForFile(file);
    }

    public static Uri getUriForFile(File file) {
        Context ctx = TheApplication.getAppContext();
        try {
            return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }
}
