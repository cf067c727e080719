/*
 * A horizontal RecyclerView page that shows one filter group through its own FilterAdapter, with
 * item spacing converted from dp. Only the three-argument constructor sets the group and creates
 * the adapter. Pages inflated through the attribute constructors have neither, so scrollToFilter
 * and clearSelection do nothing on them.
 */
package com.bravonex.app.videoedit.filter.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.view.decoration.SpaceItemDecoration;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

public class FilterPage extends RecyclerView {
    private FilterGroupInfo groupInfo;
    private FilterAdapter adapter;

    public FilterPage(Context context, FilterGroupInfo groupInfo, FilterAdapter.FilterViewListener listener) {
        super(context);
        this.groupInfo = groupInfo;
        adapter = new FilterAdapter(context, groupInfo, listener);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(manager);
        addItemDecoration(new SpaceItemDecoration(
                DensityUtils.dpToPx(TheApplication.getAppContext(), 16f),
                DensityUtils.dpToPx(TheApplication.getAppContext(), 8f)));
        setAdapter(adapter);
    }

    public FilterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The adapter both marks the filter and reports it to the listener as a store selection.
     * Scrolling happens only when the filter was found, because the adapter returns -1 otherwise.
     */
    public void scrollToFilter(IFilterInfo filterInfo) {
        if (filterInfo != null && adapter != null) {
            int position = adapter.selectByFilterInfo(filterInfo);
            if (position != -1) {
                scrollToPosition(position);
            }
        }
    }

    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    public FilterGroupInfo getFilterGroupInfo() {
        return groupInfo;
    }

    /**
     * Unlike the adapter-guarded methods, these read groupInfo directly, which only the
     * three-argument constructor sets.
     */
    public long getGroupInfoId() {
        return groupInfo.getId();
    }

    public String getGroupInfoName() {
        return groupInfo.getPkgName();
    }
}
