/*
 * Shows filter groups in a strip and a chosen group's filters with a strength bar, and puts the
 * picked filter on all selected photos. onCreateView seeds the pick from ImageContainer's
 * collage-wide filter; every resume refetches the group list, which reaches the strip on the UI
 * thread. A group tap swaps the strip for that group's filters; a filter pick is passed on to the
 * strip, recorded, applied by release and redrawn by onSeekFinished, in that order. The back
 * action of the filter view brings the strip back.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.bravonex.app.R;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.filter.FilterAdapterFactory;
import com.bravonex.imagelib.filter.FilterDetailView;
import com.bravonex.imagelib.filter.FilterEffectMapper.EffectType;
import com.bravonex.imagelib.filter.FilterGroupView;
import com.bravonex.imagelib.filter.FilterItemAdapter;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

/**
 * The editor's photo filter panel: the strip of filter groups (FilterGroupView) and, once a group
 * is tapped, that group's filters with their strength bar (FilterDetailView). The picked filter
 * goes on every photo of the collage, as a grid template's filter does, and the collage is drawn
 * again.
 */
public class FragmentPhotoFilter extends Fragment implements FilterGroupView.FilterActionListener,
        FilterAdapterFactory, ResourceCallback2<FilterGroupList> {
    /** The store's filter tab and request, as the video editor's filter panel opens it. */
    private static final int STORE_FILTER_TAB = 2, REQUEST_STORE = 1002;

    /**
     * Set in onCreateView by casting the host, so the panel works only inside EditorActivity;
     * every later callback uses it.
     */
    private EditorActivity editor;
    private FilterGroupView groupView;
    private FilterDetailView detailView;
    /**
     * The group and filter last applied or seeded from ImageContainer; release does nothing while
     * either is null.
     */
    private FilterGroupInfo pickedGroup;
    private IFilterInfo pickedFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editor = (EditorActivity) requireActivity();
        pickedGroup = ImageContainer.getInstance().getGlobalFilterGroup();
        pickedFilter = ImageContainer.getInstance().getGlobalFilterInfo();
        LinearLayout panel = new LinearLayout(editor);
        panel.setOrientation(LinearLayout.VERTICAL);
        groupView = new FilterGroupView(editor, this);
        detailView = new FilterDetailView(editor, this);
        // Every photo is drawn again for a new strength, so the bar applies when it is let go.
        detailView.setGlobalUsed(true);
        // The fields are updated before release, because release reads them; swapping these steps
        // would apply the previous pick.
        detailView.setFilterSelectListener((group, filter) -> {
            groupView.getFilterSelectListener().onFilterSelected(group, filter);
            pickedGroup = group;
            pickedFilter = filter;
            release();
            onSeekFinished();
        });
        detailView.setVisibility(View.GONE);
        // Bought groups are told apart from locked ones as the purchases come in.
        PurchaseStatusLiveData.getInstance().observe(this, groupView::setPurchasedHaspMap);
        panel.addView(detailView);
        // The strip sits below the filter view at a fixed height from the filter_layout_height
        // dimension; only one of the two is visible at a time.
        panel.addView(groupView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.filter_layout_height)));
        return panel;
    }

    /** The downloaded groups (as the store last listed them) join the built-in ones. */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so groups bought in the store that onStoreEntryAction opens appear
        // once the editor is back.
        FilterGroupManager.getInstance().fetchResources(2, 0, 20, true, FilterGroupList.class, this);
    }

    @Override
    public void onSuccess(FilterGroupList groups) {
        // The callback may arrive off the main thread; the isAdded check skips the refresh when
        // the fragment was detached before the posted work ran.
        editor.runOnUiThread(() -> {
            if (isAdded()) groupView.refreshGroups(groups, pickedGroup, pickedFilter, null, null);
        });
    }

    @Override
    public void onError(int code, Exception e) {
        // On failure the strip keeps whatever groups it already lists.
        AppLog.warn("filter groups not loaded (" + code + "): only the built-in groups are listed");
    }

    @Override
    public void onFinish() {
        // onSuccess or onError has done the work.
    }

    /** A group tapped in the strip: its filters replace the strip, the photos' filter marked if it is one of them. */
    @Override
    public void onFilterSelected(FilterGroupInfo group, IFilterInfo filter) {
        // Groups are matched by id rather than by object, so the current filter is marked even
        // when the tapped group comes from a newer list; in any other group no filter is marked.
        detailView.bindGroup(group, pickedGroup != null && pickedGroup.getId() == group.getId() ? pickedFilter : null, null);
        detailView.setVisibility(View.VISIBLE);
        onHide();
    }

    @Override
    public void onStoreEntryAction(int clickStore) {
        // The clickStore argument is not used: the store always opens on the filter tab.
        StoreActivity.startForResult(editor, STORE_FILTER_TAB, REQUEST_STORE);
    }

    @Override
    public FilterItemAdapter createAdapter(FilterGroupInfo group, Context context) {
        // Each filter's icon comes from its own info's drawable rather than a rendered preview.
        return new FilterItemAdapter(group, context) {
            @Override
            public void bindFilterIcon(ImageView imageView, IFilterInfo info) {
                imageView.setImageDrawable(info.getDrawable(context));
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(R.string.filter_text);
    }

    /** The filters' back button: the group strip comes back. */
    @Override
    public void onShow() {
        detailView.setVisibility(View.GONE);
        groupView.setVisibility(View.VISIBLE);
    }

    /** A group's filters are shown: the group strip makes room for them. */
    @Override
    public void onHide() {
        groupView.setVisibility(View.GONE);
    }

    /** Puts the picked filter at the bar's strength on every photo and on the collage's filter (drafts, save report). */
    @Override
    public void release() {
        // Before any filter is known there is nothing to apply, and the photos keep their filters.
        if (pickedGroup == null || pickedFilter == null) return;
        // Every selected photo gets the same filter and bar values, overwriting any filter it had
        // of its own.
        for (EditImage image : editor.selectedImages) {
            image.setFilterPath(null);
            image.setFilter(pickedGroup, pickedFilter);
            // The strength and glitch offsets are read from the filter view at call time, so
            // calling release again after the bar moves updates every photo.
            image.filterAlphaProgress = detailView.getAlphaProgress();
            image.filterGlitchOffsetProgress = detailView.getFloatParam(EffectType.GLITCH_OFFSET);
            image.filterGlitch2OffsetProgress = detailView.getFloatParam(EffectType.GLITCH2_OFFSET);
            image.filterGlitch3OffsetProgress = detailView.getFloatParam(EffectType.GLITCH3_OFFSET);
        }
        // The collage-wide ids are written after the photos, so both record the same pick.
        ImageContainer.getInstance().setGlobalFilterGroupId(pickedGroup.id);
        ImageContainer.getInstance().setGlobalFilterId(pickedFilter.getFilterId());
    }

    /** A filter picked or the bar let go: the collage is drawn with it. */
    @Override
    public void onSeekFinished() {
        editor.refreshEditor(false, true);
    }
}
