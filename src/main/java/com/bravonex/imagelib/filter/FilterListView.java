package com.bravonex.imagelib.filter;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

/**
 * The video editor's filter strip. A group counts as an MV (video) filter or a camera filter when the
 * video filter panel or the camera lists it: the panel shows FilterGroupManager's built-in groups (silhouette,
 * sky, then the default catalog's), the camera its catalog (mode 2).
 */
public class FilterListView {
    private static final int CAMERA_CATALOG = 2;
    private static final int DEFAULT_CATALOG = 1;

    public static boolean isMvFilter(FilterGroupInfo group) {
        long id = group.getId();
        return id == FilterGroupManager.SILHOUETTE_GROUP_ID || id == FilterGroupManager.SKY_GROUP_ID
                || FilterCatalog.hasGroup(DEFAULT_CATALOG, id);
    }

    public static boolean isCameraFilter(FilterGroupInfo group) {
        return FilterCatalog.hasGroup(CAMERA_CATALOG, group.getId());
    }
}
