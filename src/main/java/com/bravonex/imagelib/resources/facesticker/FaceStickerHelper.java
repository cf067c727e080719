/*
 * Locates, validates, deletes and parses downloaded face sticker packages on local storage. Each
 * package lives in its own folder under rootDir, named after its packageName. isStickerReady
 * decides whether a package can be used and may fall back to checkFrames, which reads the
 * package's face json and calls deleteSticker as soon as any expected folder or frame is absent.
 * deleteSticker only removes folders whose canonical path lies under rootDir. getPosterConfig and
 * getBlingConfig read per-id json configs from the StoragePaths sticker root and set the id on the
 * result, while getLocalIconRes maps the ids of bundled stickers to drawables.
 */
package com.bravonex.imagelib.resources.facesticker;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.support.ServerUrls;
import com.bravonex.imagelib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.face.BlingConfig;
import jp.co.cyberagent.android.gpuimage.face.FaceBean;
import jp.co.cyberagent.android.gpuimage.face.FaceStickerBaseHandler;
import jp.co.cyberagent.android.gpuimage.face.FaceStickerConfig;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;

public class FaceStickerHelper {
    /**
     * Root of all unpacked sticker folders; the trailing slash lets getStickerDir append a package
     * name directly.
     */
    public static final String rootDir = ResourceFileUtils.defaultDirectory + "/.FaceSticker/";
    /**
     * Format string for the remote sticker list, whose five placeholders take new, page, pagesize
     * and local as integers and country as a string, in that order; the test environment builds it
     * on the API host with the test suffix, otherwise it uses the CDN host.
     */
    public static final String listUrl =
            com.bravonex.baselib.common.AppVersion.isTestEnv()
                ? AppConfig.INSTANCE.getApiUrl() + "/v1/wow?ml=17" + ServerUrls.getTestSuffix()
                    + "&new=%d&page=%d&pagesize=%d&local=%d&country=%s"
                : AppConfig.INSTANCE.getCdnApiUrl() + "/v1/wow?ml=17" + "&new=%d&page=%d&pagesize=%d&local=%d&country=%s";

    /**
     * Info file in the app's private files directory, named by appending the id, e.g. id 1025
     * gives face_sticker_info1025.
     */
    public static File getStickerFile(int id) {
        return TheApplication.getApplication().getFileStreamPath("face_sticker_info"
                + String.valueOf(id));
    }

    /**
     * Builds rootDir + packageName + separator with packageName used as given, which is why
     * deleteSticker checks the canonical path before removing anything.
     */
    public static String getStickerDir(String packageName) {
        return FaceStickerHelper.rootDir + packageName + File.separator;
    }

    /**
     * Checks run from cheapest to costliest: null is never ready, and a resource marked as
     * existing natively is ready without touching disk; otherwise the package folder must exist.
     * With check false, or for dig-face and poster stickers, the folder is enough, bling filters
     * need a parseable bling config, and all others go through checkFrames, which may delete the
     * folder as a side effect.
     */
    public static boolean isStickerReady(FaceStickerInfo info, boolean check) {
        if (info == null) {
            return false;
        }

        if (info.archieveState == BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS) {
            return true;
        }

        if (!new File(FaceStickerHelper.getStickerDir(info.packageName)).exists()) {
            return false;
        }

        if (!check || info.hasDigFace || info.isPosterWow())
            return true;

        if (info.isBlingFilter()) {
            return getBlingConfig(Integer.valueOf(info.id)) != null;
        }

        return checkFrames(info);
    }

    // Every frame of every item listed in the sticker's face json must exist; otherwise the sticker is deleted.
    private static boolean checkFrames(FaceStickerInfo info) {
        // Every failure path below deletes the package folder before returning false, so a later
        // download starts from an empty folder.
        if (info == null)
            return false;

        // Reads the cloud default face json for this id; an empty result marks the package as
        // unusable.
        String faceJson = FaceStickerBaseHandler.getFaceJsonFromSdcard(Integer.valueOf(info.id), FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME);
        if (TextUtils.isEmpty(faceJson)) {
            deleteSticker(info);
            return false;
        }

        FaceBean config = null;
        // Parse errors are swallowed so they reach the same null check and delete below.
        try {
            config = new Gson().fromJson(faceJson, FaceBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (config == null) {
            deleteSticker(info);
            return false;
        }

        List<FaceBean.Item> items = config.itemList;
        // A config with no items counts as broken rather than as an empty sticker.
        if (items == null || items.size() == 0) {
            deleteSticker(info);
            return false;
        }

        for (FaceBean.Item item : items) {
            String folderName = item.folderName;
            if (TextUtils.isEmpty(folderName)) {
                deleteSticker(info);
                return false;
            }

            String itemPath = getStickerDir(info.packageName) + folderName + File.separator;
            if (!new File(itemPath).exists()) {
                deleteSticker(info);
                return false;
            }

            // Frames are expected as 0.png through (frameCount-1).png, e.g. frameCount 3 requires
            // 0.png, 1.png and 2.png; a frameCount of zero or less needs no files.
            int count = item.frameCount;
            for (int i = 0; i < count; i++) {
                File frameFile = new File(itemPath + i + ".png");
                if (!frameFile.exists()) {
                    deleteSticker(info);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false for null info or a folder that resolves outside rootDir; true means the folder
     * passed that check and was handed to StoragePaths.deleteFile.
     */
    public static boolean deleteSticker(FaceStickerInfo info) {
        if (info == null)
            return false;

        String dir = getStickerDir(info.packageName);
        if (!isInsideRootDir(dir))
            return false;

        File f = new File(dir);
        StoragePaths.deleteFile(f);
        return true;
    }

    /**
     * Compares canonical paths so that .. segments or symbolic links in a package name are
     * resolved before the prefix test, and the appended separator keeps a sibling such as
     * .FaceStickerX from matching; an IOException counts as outside.
     */
    private static boolean isInsideRootDir(String dir) {
        try {
            String root = new File(rootDir).getCanonicalPath() + File.separator;
            return new File(dir).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns 0 for an empty id and -1 for any id outside 1021 to 1039; a non-numeric id makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static int getLocalIconRes(String id) {
        if (TextUtils.isEmpty(id))
            return 0;

        int sId = Integer.valueOf(id);
        switch (sId) {
            case 1021:
                return R.drawable.camera_sticker_cat;
            case 1022:
                return R.drawable.camera_sticker_paw_ico;
            case 1023:
                return R.drawable.camera_sticker_rabbit_ico;
            case 1024:
                return R.drawable.camera_sticker_rainbow_ico;
            case 1025:
                return R.drawable.camera_sticker_musicdj;
            case 1026:
                return R.drawable.camera_sticker_sprout;
            case 1027:
                return R.drawable.camera_sticker_smalleyes;
            case 1028:
                return R.drawable.camera_sticker_doge;
            case 1029:
                return R.drawable.camera_sticker_wedding;
            case 1030:
                return R.drawable.camera_sticker_realcat;
            case 1031:
                return R.drawable.camera_sticker_noodle;
            case 1032:
                return R.drawable.camera_sticker_panda;
            case 1033:
                return R.drawable.camera_sticker_money;
            case 1034:
                return R.drawable.camera_sticker_ghost;
            case 1035:
                return R.drawable.camera_sticker_injured;
            case 1036:
                return R.drawable.camera_sticker_micky;
            case 1037:
                return R.drawable.camera_sticker_weirdface1;
            case 1038:
                return R.drawable.camera_sticker_weirdface2;
            case 1039:
                return R.drawable.camera_sticker_bigeyes;
            default:
                return -1;
        }
    }

    /**
     * Reads <sticker root>/<wowId>/poster.json; any failure, whether a missing file, a read error
     * or bad json, yields null, as does an id of zero or less.
     */
    public static PosterWowConfig getPosterConfig(int wowId) {
        if (wowId <= 0)
            return null;

        FileInputStream stream = null;
        PosterWowConfig config = null;
        try {
            String configFile = StoragePaths.getStickerRootDir() + "/" + wowId + "/poster.json";
            stream = new FileInputStream(configFile);
            String json = StoragePaths.readString(stream, "utf-8");
            config = new Gson().fromJson(json, PosterWowConfig.class);

        } catch (Exception ignore) {

        } finally {
            // Closes the stream on every path, ignoring errors from close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        // The id is taken from the argument, not from the json.
        if (config != null)
            config.setStickerId(wowId);

        return config;
    }

    /**
     * Same read-and-parse pattern as getPosterConfig, but for bling_config.json; isStickerReady
     * treats a non-null result as the readiness test for bling filters.
     */
    public static BlingConfig getBlingConfig(int wowId) {
        if (wowId <= 0)
            return null;

        FileInputStream stream = null;
        BlingConfig config = null;
        try {
            String configFile = StoragePaths.getStickerRootDir() + "/" + wowId + "/bling_config.json";
            stream = new FileInputStream(configFile);
            String json = StoragePaths.readString(stream, "utf-8");
            config = new Gson().fromJson(json, BlingConfig.class);

        } catch (Exception ignore) {

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        if (config != null)
            config.setStickerId(wowId);

        return config;
    }
}
