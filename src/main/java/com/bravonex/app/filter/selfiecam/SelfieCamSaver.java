/*
 * Works out how a camera picture is saved, and loads it at a chosen size. Sizes and photo format
 * come from the ImageLibConfig host when one is set; otherwise the defaults and the constructor
 * flag are used. The folder comes from ImageLibConfig.INSTANCE. Nothing is cached, so each getter
 * asks again and a settings change shows on the next call.
 */
package com.bravonex.app.filter.selfiecam;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bravonex.imagelib.ImageEditHost;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.BitmapIo;

/** Saves a camera picture: the sizes to try, the format and the folder come from the app's save settings. */
public class SelfieCamSaver {
    /**
     * Fallback sizes, largest first. They go to BitmapIo.filterSaveLengths only when the host
     * gives no list or an empty one.
     */
    private static final Integer[] DEFAULT_SIDES = {1660, 1280, 960, 640};
    private final Activity activity;
    private final int source;
    private final String path;
    private final String deviceName;
    private final boolean png;
    /**
     * Only stored and read back here; nothing in the saver checks it.
     */
    private boolean autoSave;

    public SelfieCamSaver(Activity activity, int source, String path, String deviceName, boolean png) {
        this.activity = activity;
        this.source = source;
        this.path = path;
        this.deviceName = deviceName;
        this.png = png;
    }

    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }

    public boolean isAutoSave() { return autoSave; }

    public int getSource() { return source; }

    public String getDeviceName() { return deviceName; }

    /** Longer-side sizes to save at, largest first, limited to what the picture can fill. */
    public Integer[] getSideLengths() {
        ImageEditHost host = ImageLibConfig.getHost();
        Integer[] sides = host != null ? host.getSaveLengths(activity, path) : null;
        // A host list with at least one entry is returned as is, unfiltered; only the defaults
        // pass through filterSaveLengths.
        return sides != null && sides.length > 0 ? sides : BitmapIo.filterSaveLengths(activity, path, DEFAULT_SIDES, -1);
    }

    /** PNG when asked for, or when the app's photo format setting is PNG (1). */
    public boolean isPng() {
        ImageEditHost host = ImageLibConfig.getHost();
        // The host format is consulted only when png is false; without a host, the flag alone
        // decides.
        return png || (host != null && host.getPhotoFormat(activity) == 1);
    }

    public String getSaveDirectory() { return ImageLibConfig.INSTANCE.getSaveBasePath(activity) + ImageLibConfig.INSTANCE.getSaveFolder(); }

    /**
     * Passes side and its square as the two limits, so 960 gives 960 and 921600.
     */
    public Bitmap loadBitmap(int side) { return BitmapIo.loadBitmap(activity, path, side, side * side); }
}
