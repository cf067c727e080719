/*
 * Names the layout JSON files the sticker handlers read; the default local and cloud names are
 * both "layout", and the fields are not final.
 */
package jp.co.cyberagent.android.gpuimage.face;

public class FaceStickerConfig {
    public static final int MOUTH_OPEN = 1;

    /**
     * Both handlers' selectFaceBean pass this as the layout file name for built-in stickers.
     */
    public static String LOCAL_DEFAULT_FILE_NAME = "layout";

    public static String CLOUD_DEFAULT_FILE_NAME = "layout";

    public static String CLOUD_LAYOUT_1_FILE_NAME = "layout_1";
    public static String CLOUD_LAYOUT_2_FILE_NAME = "layout_2";
    public static String CLOUD_LAYOUT_3_FILE_NAME = "layout_3";
    public static String CLOUD_LAYOUT_4_FILE_NAME = "layout_4";
    public static String CLOUD_LAYOUT_5_FILE_NAME = "layout_5";
    public static String CLOUD_LAYOUT_6_FILE_NAME = "layout_6";
}
