/*
 * Holds process-wide camera and filter settings in static fields that other code reads and writes
 * directly. resetDefaults and the two apply methods return the flags to one baseline (filter mode
 * 1, face detection, stickers and torch off, smoothing 80, picture quality from the face shaping
 * scale preference) and then choose a filter group and a filter. applyFilterSettings fills
 * currentGroup and currentSelFilter, applyFrontFilterSettings fills frontGroup and frontFilter,
 * and both then point currentFilter at the filter they chose. CameraController reads torchAllowed
 * when it switches the torch.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;

import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.imagelib.filter.FilterCatalog;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.face.StickerConfig;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;

public class CameraConfig {
    public static FilterGroupInfo frontGroup;
    public static IFilterInfo frontFilter;
    public static FilterGroupInfo cameraGroup;
    public static IFilterInfo cameraFilter;

    public static int unsetValue = 9999;
    public static IFilterInfo currentFilter;

    public static float defaultSmoothness = 87.5f;
    public static int defaultType = 1;


    public static int selectedType = 0;

    public static int filterType = 1;
    public static int filterMode = 1;
    public static boolean torchAllowed = false;

    public static boolean faceDetectEnabled = false;
    public static boolean stickerEnabled = false;
    public static boolean beautyEnabled = false;

    public static int smoothLevel = 80;
    public static int pictureQuality = 60;
    public static int stickerIndex = 0;
    public static int lastIndex = 0;

    public static int unselectedIndex = -1;

    public static FilterGroupInfo currentGroup;
    public static IFilterInfo currentSelFilter;
    public static String selTypeKey = "DefaultSelType";
    public static String filterName = null;
    public static String cachedName;
    public static String stringKey;
    public static List<String> filterNames;
    public static String modelName;
    public static StickerConfig faceSticker;
    public static StickerConfig sticker;
    public static PosterWowConfig posterConfig;
    public static int pendingIndex;
    public static int pendingType;

    /**
     * Restores the baseline flags and the default group and filter from a FilterCatalog built with
     * argument 2. Unlike the apply methods it takes filterType from defaultType, turns beauty off,
     * and leaves lastIndex and currentFilter unchanged.
     */
    public static void resetDefaults() {
        filterType = defaultType;
        filterMode = 1;
        faceDetectEnabled = false;
        stickerEnabled = false;
        beautyEnabled = false;
        smoothLevel = 80;
        // pictureQuality is read from the stored face shaping scale preference here, so its field
        // initializer of 60 applies only until the first reset or apply.
        pictureQuality = AppPreferences.getInstance().getFaceShapingScale();
        stickerIndex = 0;
        torchAllowed = false;
        filterName = "default";
        FilterCatalog defaultCatalog = new FilterCatalog(2);
        currentGroup = defaultCatalog.getBluebellGroup();
        currentSelFilter = defaultCatalog.getDefaultFilter(0x14);
    }

    /**
     * Resets the shared flags, keeping only the caller's beauty choice and type, then selects
     * currentGroup and currentSelFilter. With useNamedGroup the group is looked up by groupName
     * and its filter list is loaded from files; otherwise the built-in catalog is indexed by
     * groupId and filterIndex.
     */
    public static void applyFilterSettings(Context context, int groupId, int filterIndex, boolean beauty, boolean useNamedGroup, String groupName, int type) {
        filterType = type;
        filterMode = 1;
        faceDetectEnabled = false;
        stickerEnabled = false;
        beautyEnabled = beauty;
        smoothLevel = 80;
        pictureQuality = AppPreferences.getInstance().getFaceShapingScale();
        stickerIndex = 0;
        lastIndex = 0;
        torchAllowed = false;
        filterName = "default";
        // The lookup runs even when useNamedGroup is false; its result is used only in the named
        // branch.
        FilterGroupInfo info = FilterFileUtils.findGroupByPkg(groupName);
        FilterCatalog defaultCatalog = new FilterCatalog(2);
        if (useNamedGroup) {
            // A group that is not ready, or a null lookup result in the next branch, falls back to
            // the catalog's Bluebell group and its default filter.
            if (!FilterFileUtils.isGroupReady(info)) {
                currentGroup = defaultCatalog.getBluebellGroup();
                currentSelFilter = defaultCatalog.getDefaultFilter(0x14);
            } else if (info != null) {
                // The group's filter infos are loaded into it here, before a filter is picked from
                // it by index.
                info.setFilterInfoArray(FilterFileUtils.loadInfos(info));
                currentGroup = info;
                currentSelFilter = info.getSelFilterByIndex(filterIndex);
            } else {
                currentGroup = defaultCatalog.getBluebellGroup();
                currentSelFilter = defaultCatalog.getDefaultFilter(0x14);
            }
        } else {
            int groupIndex = FilterCatalog.groupIndexFor(2, groupId);
            FilterGroupInfo groupInfo = defaultCatalog.groupArray[groupIndex];
            // An index past the end selects the last filter: with 5 filters in the group,
            // filterIndex 9 becomes 4.
            if (filterIndex >= defaultCatalog.groupedFilters[groupIndex].length) {
                filterIndex = defaultCatalog.groupedFilters[groupIndex].length - 1;
            }
            currentGroup = groupInfo;
            currentSelFilter = defaultCatalog.groupedFilters[groupIndex][filterIndex];
        }
        // currentFilter mirrors the new selection, so it always holds whichever filter the most
        // recent apply call chose.
        currentFilter = currentSelFilter;
    }

    /**
     * Uses the same selection rules as applyFilterSettings but stores the result in frontGroup and
     * frontFilter, leaving currentGroup and currentSelFilter untouched; currentFilter still
     * follows the new selection.
     */
    public static void applyFrontFilterSettings(int groupId, int filterIndex, boolean beauty, boolean useNamedGroup, String groupName, int type) {
        filterType = type;
        filterMode = 1;
        faceDetectEnabled = false;
        stickerEnabled = false;
        beautyEnabled = beauty;
        smoothLevel = 80;
        pictureQuality = AppPreferences.getInstance().getFaceShapingScale();
        stickerIndex = 0;
        lastIndex = 0;
        torchAllowed = false;
        filterName = "default";
        FilterGroupInfo info = FilterFileUtils.findGroupByPkg(groupName);
        FilterCatalog defaultCatalog = new FilterCatalog(2);
        if (useNamedGroup) {
            if (!FilterFileUtils.isGroupReady(info)) {
                frontGroup = defaultCatalog.getBluebellGroup();
                frontFilter = defaultCatalog.getDefaultFilter(0x14);
            } else if (info != null) {
                info.setFilterInfoArray(FilterFileUtils.loadInfos(info));
                frontGroup = info;
                frontFilter = info.getSelFilterByIndex(filterIndex);
            } else {
                frontGroup = defaultCatalog.getBluebellGroup();
                frontFilter = defaultCatalog.getDefaultFilter(0x14);
            }
        } else {
            int groupIndex = FilterCatalog.groupIndexFor(2, groupId);
            if (filterIndex >= defaultCatalog.groupedFilters[groupIndex].length) {
                filterIndex = defaultCatalog.groupedFilters[groupIndex].length - 1;
            }
            frontGroup = defaultCatalog.groupArray[groupIndex];
            frontFilter = defaultCatalog.groupedFilters[groupIndex][filterIndex];
        }
        currentFilter = frontFilter;
    }
}
