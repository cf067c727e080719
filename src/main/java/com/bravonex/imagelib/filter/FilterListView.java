/*
 * Builds a two-row filter picker: a row of group labels beneath a row of filter thumbnails for the
 * current group. refresh fills the groups from the catalog for the chosen mode, plus downloaded
 * groups whose files are present. selectGroup and the thumbnail clicks update currentGroup and
 * currentFilter, then rebuild or re-mark the thumbnail row. Picks and missing-file errors go to
 * the FilterListListener. Thumbnails go through the BitmapCache once setThumbnailCache supplies
 * one; until then each icon shows the filter's own drawable.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.loader.BitmapCache;
import com.bravonex.imagelib.loader.FilterCacheKey;
import com.bravonex.imagelib.loader.LoadOptions;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The video editor's filter strip. A group counts as an MV (video) filter or a camera filter when the
 * video filter panel or the camera lists it: the panel shows FilterGroupManager's built-in groups (silhouette,
 * sky, then the default catalog's), the camera its catalog (mode 2).
 */
public class FilterListView extends LinearLayout {
    /**
     * Catalog modes passed to FilterCatalog: 2 is the camera's list, 1 the video editor's default.
     */
    private static final int CAMERA_CATALOG = 2;
    private static final int DEFAULT_CATALOG = 1;

    /**
     * Compares by group id alone, so a downloaded copy of a listed group counts too.
     */
    public static boolean isMvFilter(FilterGroupInfo group) {
        long id = group.getId();
        return id == FilterGroupManager.SILHOUETTE_GROUP_ID || id == FilterGroupManager.SKY_GROUP_ID
                || FilterCatalog.hasGroup(DEFAULT_CATALOG, id);
    }

    public static boolean isCameraFilter(FilterGroupInfo group) {
        return FilterCatalog.hasGroup(CAMERA_CATALOG, group.getId());
    }

    /** What the list reports: a pick, a group whose files are missing, or the original picture toggled. */
    public interface FilterListListener {
        void onFilterError(int code, String message);

        void onFilterSelected(FilterGroupInfo group, IFilterInfo info);

        void onOriginalEffectChanged(boolean isOrigEffect);
    }

    /** Reported through onFilterError when a downloaded group's files are not (or no longer) there. */
    public static final int ERROR_GROUP_NOT_READY = 1;

    private final int catalogMode;
    private final LinearLayout filterRow;
    private final LinearLayout groupRow;
    private FilterListListener listener;
    private BitmapCache thumbnailCache;
    private BitmapCache.BitmapProcessor thumbnailProcessor;
    private final List<FilterGroupInfo> groups = new ArrayList<>();
    private FilterGroupInfo currentGroup;
    private IFilterInfo currentFilter;

    /** A strip of filters over a strip of groups: mode "camera" lists the camera's catalog, any other the video editor's. */
    public FilterListView(Context context, String mode, FilterParentFragment host) {
        super(context);
        setOrientation(VERTICAL);
        // Any mode other than exactly "camera", null included, selects the default catalog.
        catalogMode = "camera".equals(mode) ? CAMERA_CATALOG : DEFAULT_CATALOG;
        // filterRow is added first, so the thumbnails sit above the group labels.
        filterRow = addStrip(context);
        groupRow = addStrip(context);
        refresh();
    }

    private LinearLayout addStrip(Context context) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        scroll.addView(row);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public void setFilterListener(FilterListListener listener) {
        this.listener = listener;
    }

    /** Filter previews load through this cache (each run through the processor, when there is one). */
    public void setThumbnailCache(BitmapCache cache, BitmapCache.BitmapProcessor processor) {
        // Rebuilds the thumbnail row so the icons already shown start loading through the new
        // cache.
        thumbnailCache = cache;
        thumbnailProcessor = processor;
        showFilters();
    }

    /** Lists the catalog's groups again, plus the downloaded groups whose files are ready. */
    public void refresh() {
        // Catalog groups always come first, in catalog order, followed by downloaded ones.
        groups.clear();
        groups.addAll(Arrays.asList(new FilterCatalog(catalogMode, false).groupArray));
        FilterGroupInfo[] loaded = FilterGroupManager.getInstance().getGroups();
        if (loaded != null) {
            for (FilterGroupInfo g : loaded) {
                // Downloaded groups join only when their files are present; contains skips any
                // already listed.
                if (g != null && g.isCloudData() && FilterFileUtils.isGroupReady(g) && !groups.contains(g)) groups.add(g);
            }
        }
        groupRow.removeAllViews();
        for (final FilterGroupInfo g : groups) {
            TextView label = new TextView(getContext());
            label.setText(g.getNameText(getContext()));
            label.setPadding(24, 12, 24, 12);
            // Each label captures its own group, so a tap selects that group even after the list
            // is rebuilt.
            label.setOnClickListener(v -> selectGroup(g));
            groupRow.addView(label);
        }
        // Only the first refresh picks a default group; later refreshes keep the current one.
        if (currentGroup == null && !groups.isEmpty()) currentGroup = groups.get(0);
        showFilters();
    }

    /** Shows the group's filters; a downloaded group whose files are missing is reported instead. */
    public void selectGroup(FilterGroupInfo group) {
        if (group == null) return;
        // A downloaded group is checked on every selection, because its files can disappear after
        // refresh listed it.
        if (group.isCloudData()) {
            if (!FilterFileUtils.isGroupReady(group)) {
                // The listener gets the package name as the message, and the current group stays
                // as it was.
                if (listener != null) listener.onFilterError(ERROR_GROUP_NOT_READY, group.packageName);
                return;
            }
            // The filter list of a downloaded group is read from its files on first selection and
            // then kept on the group.
            if (group.getFilterInfoList() == null) group.setFilterInfoArray(FilterFileUtils.loadInfos(group));
        }
        currentGroup = group;
        showFilters();
    }

    /** Shows the group and marks the filter, without reporting a pick. */
    public void setSelectedFilter(FilterGroupInfo group, IFilterInfo info) {
        // If selectGroup refuses a group whose files are missing, currentFilter is still set and
        // is marked only if it matches an icon in the row already shown.
        selectGroup(group);
        currentFilter = info;
        markSelection();
    }

    private void showFilters() {
        filterRow.removeAllViews();
        List<IFilterInfo> infos = currentGroup != null ? currentGroup.getFilterInfoList() : null;
        if (infos == null) return;
        // The icon side comes from the filter_icon dimension and is used both for layout and for
        // the thumbnail decode size.
        int size = (int) getResources().getDimension(R.dimen.filter_icon);
        for (final IFilterInfo info : infos) {
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setTag(info);
            Drawable placeholder = info.getDrawable(getContext());
            if (thumbnailCache != null) {
                // The cache key joins group and filter ids, for example "filter_list/5/12", so the
                // same filter in different groups is cached separately.
                thumbnailCache.display(icon, FilterCacheKey.create("filter_list/" + currentGroup.getId() + "/" + info.getFilterId(),
                        thumbnailProcessor, info, new LoadOptions(size, size, Bitmap.Config.ARGB_8888, 0)), placeholder);
            } else {
                icon.setImageDrawable(placeholder);
            }
            // The group is captured when the icon is built, so a click reports the group it was
            // shown under.
            final FilterGroupInfo group = currentGroup;
            icon.setOnClickListener(v -> {
                currentFilter = info;
                markSelection();
                if (listener != null) listener.onFilterSelected(group, info);
            });
            filterRow.addView(icon, new LayoutParams(size, size));
        }
        // Re-marks the pick after each rebuild, so switching back to a group highlights its chosen
        // filter again.
        markSelection();
    }

    private void markSelection() {
        for (int i = 0; i < filterRow.getChildCount(); i++) {
            View child = filterRow.getChildAt(i);
            IFilterInfo info = (IFilterInfo) child.getTag();
            // Matching uses filter ids, not identity, so an equivalent info object from elsewhere
            // is still highlighted.
            child.setSelected(currentFilter != null && info.getFilterId() == currentFilter.getFilterId());
        }
    }
}
