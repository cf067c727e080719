/*
 * Holds process-wide editor state as plain static fields. Screens set these before opening the
 * editor and read them while it runs. mode drives the derived checks and the per-mode preference
 * keys. The package setters turn null into "" for selectedPackage and stickerPackageName, while
 * pendingPackageName keeps null as given.
 */
package com.bravonex.app.common;

import android.graphics.Bitmap;

/**
 * App-wide state shared by the screens.
 */
public class AppConfig {
    /** Set when this launch follows an update of the app. */
    public static boolean isUpgradeUser;

    /**
     * ARGB_8888 takes four bytes per pixel.
     */
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * The editor mode, set before EditorActivity opens: 0 grid, 1 free collage, 4 scrapbook,
     * 5 single photo, 9/10 meme layouts, 14 pattern, 16 template, 18 batch, 20 video grid.
     */
    public static int mode;
    /** The editor mode of the current edit (the mode numbers); a draft keeps it. */
    public static int resMode;
    /** Where the editor was entered from; uses the mode numbers. */
    public static int entrySource;
    public static final int entrySourceEditor = 5;
    public static final int entrySourceStore = 21;
    public static int entranceMode;
    public static final int ENTRANCE_TEMPLATE = 16;
    public static int launchSource;
    /**
     * AppChannelUtils passes positive launchSource values through as the report channel. Any
     * launchSource of 0 or below reads as the plain start.
     */
    public static final int LAUNCH_SOURCE_BANNER = 1;
    /** Report source id of the watermark panel. */
    public static final int WATERMARK = 11;
    /** Type of the home page that started the current flow. */
    public static int mainPageType;
    public static int resourceType;
    public static int selectedTabType;
    public static int settingAct;
    public static int qualityLevel;
    public static int videoGridMode;
    public static int defaultPatternLayoutId;

    public static int statusBarHeight;
    public static int reservedHeight;
    public static float titleOffset;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int moveStepX = 1;
    public static int moveStepY = 1;
    public static final float CONTENT_HORIZONTAL_OFFSET = 1f;
    public static final float CONTENT_VERTICAL_OFFSET = 1f;

    public static boolean isSeeking;
    public static boolean isMusicPlaying;
    public static boolean isCaptureVideoThumbnail;
    public static boolean dirtyFlag;
    public static boolean freeCropMode;
    /**
     * allowDirectReturn and isDefaultLogoUpgradeEnabled are the only flags here that start as
     * true.
     */
    public static boolean allowDirectReturn = true;
    public static boolean cacheDisabled;
    public static boolean isDefaultLogoUpgradeEnabled = true;

    /**
     * These start as "" rather than null, and their setters keep them that way.
     */
    private static String selectedPackage = "";
    private static String stickerPackageName = "";
    /**
     * This field has no default and no null check, so readers get null until it is set and
     * whenever null is passed in.
     */
    private static String pendingPackageName;
    private static byte curveType;
    private static Object bgCallback;

    /** The material package the sticker or background panel should open at, "" for none. */
    public static String getSelectedPackage() {
        return selectedPackage;
    }

    public static void setSelectedPackage(String pkg) {
        // Every alias below ends here, so saveSelectedPackage, setSelectedStickerPackage,
        // saveLastPackage and markUsed all write this one field.
        selectedPackage = pkg == null ? "" : pkg;
    }

    public static void saveSelectedPackage(String pkg) {
        setSelectedPackage(pkg);
    }

    public static void setSelectedStickerPackage(String pkg) {
        setSelectedPackage(pkg);
    }

    public static void saveLastPackage(String pkg) {
        setSelectedPackage(pkg);
    }

    public static void markUsed(String pkg) {
        setSelectedPackage(pkg);
    }

    public static String getStickerPackageName() {
        return stickerPackageName;
    }

    public static void setStickerPackageName(String pkg) {
        stickerPackageName = pkg == null ? "" : pkg;
    }

    public static String getPendingPackageName() {
        return pendingPackageName;
    }

    public static void setPendingPackageName(String pkg) {
        pendingPackageName = pkg;
    }

    public static byte getCurveType() {
        return curveType;
    }

    public static void setCurveType(byte type) {
        curveType = type;
    }

    public static void setBgCallback(Object callback) {
        bgCallback = callback;
    }

    public static Object getBgCallback() {
        return bgCallback;
    }

    /** Preference key of the outer border spacing, one per editor mode. */
    public static String getOuterSpaceKey() {
        // For example, mode 1 gives "outer_space_1", so each mode keeps its own spacing. mode must
        // be set before the key is read.
        return "outer_space_" + mode;
    }

    public static String getInnerSpaceKey() {
        return "inner_space_" + mode;
    }

    public static boolean isSingleMode() {
        return mode == 5;
    }

    /**
     * Only modes 9 and 10 match. isMemeLayoutVertical narrows this to 9, and useEqualBorderSpace
     * to 10.
     */
    public static boolean isMemeLayout() {
        return mode == 9 || mode == 10;
    }

    public static boolean isMemeLayoutVertical() {
        return mode == 9;
    }

    /** The horizontal meme layout keeps the same space above and below the photo. */
    public static boolean useEqualBorderSpace() {
        return mode == 10;
    }

    /** Decoded grid bitmaps are kept in memory only when the heap is large enough. */
    public static boolean useBitmapCache() {
        // 128 MiB is 134,217,728 bytes. A 256 MiB heap limit allows the cache and a 96 MiB limit
        // does not. cacheDisabled turns the cache off whatever the heap size.
        return !cacheDisabled && Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024;
    }

    /** Name of a shared item type in reports: 3 video, 10 GIF, anything else an image. */
    public static String getTypeName(int type) {
        // Any unlisted number, the picture type 2 among them, falls through to "image".
        switch (type) {
            case 3:
                return "video";
            case 10:
                return "gif";
            default:
                return "image";
        }
    }
}
