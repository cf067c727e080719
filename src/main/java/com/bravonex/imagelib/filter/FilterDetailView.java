/*
 * Shows one filter group as a two-row panel: a seek bar, hidden at first, above a strip holding a
 * back button and a horizontal list of that group's filters. bindGroup fills the list through the
 * factory's adapter and restores the seek bar for the current filter. onItemClick moves the
 * highlight, picks a starting seek value and notifies the select listener and the factory. Each
 * seek bar change is written into pendingParams, either as the alpha blend value or, for three
 * group ids, as a glitch offset. progressByFilter remembers the last value per filter id, so a
 * filter that is picked again resumes where it was left.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bravonex.baselib.hlistview.AdapterView;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.FilterEffectMapper.EffectType;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterDetailView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener {
    private final String TAG = FilterDetailView.class.getSimpleName();
    private final FilterAdapterFactory callback;
    private final HListView listView;
    private final View seekBarContainer;
    private final SeekBar seekBar;
    private FilterGroupView.FilterSelectListener selectListener;
    private boolean globalUsed = false;
    /**
     * Maps filter id to last seek bar progress. It is written only in onStopTrackingTouch while
     * the bar is shown, and read in onItemClick before the per-group defaults are tried.
     */
    Map<Integer, Integer> progressByFilter = new HashMap<>();
    private long groupId;
    private int filterId;
    /**
     * Typed store for the current effect parameters. Each key must be registered and given a value
     * before getAlphaProgress or getFloatParam reads it, because both unbox the stored value
     * directly.
     */
    private TypedValueMap<EffectType> pendingParams = new TypedValueMap<>();

    public FilterDetailView(Context context, FilterAdapterFactory callback) {
        super(context);
        this.initDefaults();
        this.callback = callback;
        RelativeLayout container = new RelativeLayout(context);
        this.addView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.seekBarContainer = LayoutInflater.from(context).inflate(R.layout.imagelib_seek_bar, this, false);
        this.seekBarContainer.setVisibility(GONE);
        this.seekBar = this.seekBarContainer.findViewById(R.id.photocolor_seek_bar);
        this.seekBar.setProgress(this.getAlphaProgress());
        this.seekBar.setOnSeekBarChangeListener(this);
        container.addView(this.seekBarContainer);

        RelativeLayout seekBarWrap = new RelativeLayout(context);
        seekBarWrap.setId('\u1001');
        seekBarWrap.setBackgroundResource(R.drawable.imagelib_bg_popup_baseline);
        int height = (int) this.getResources().getDimension(R.dimen.filter_layout_height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        // The row sits under the seek bar.
        params.addRule(RelativeLayout.BELOW, this.seekBarContainer.getId());
        container.addView(seekBarWrap, params);
        ImageView backView = new ImageView(context);
        backView.setImageResource(R.drawable.bg_back);
        backView.setBackgroundResource(R.drawable.bg_popup_blue_splite_right);
        backView.setId(R.id.btn_up);
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // callback is final but may be null, so clicks on back do nothing then.
                if (callback == null) {
                    return;
                }
                callback.onShow();
            }
        });
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        seekBarWrap.addView(backView, params);
        this.listView = new HListView(context);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.btn_up);
        seekBarWrap.addView(this.listView, params);
        this.listView.setSelector(R.drawable.transparent);
        this.listView.setOnItemClickListener(this);
    }

    public int getFilterId() {
        return this.filterId;
    }

    /**
     * Chooses the target key by groupId. For example, with groupId 139 and progress 60,
     * GLITCH_OFFSET becomes 60 and ALPHA_BLEND is forced to 100. With any other group, only
     * ALPHA_BLEND becomes 60, and the glitch slots keep their earlier values.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (this.groupId == 139L) {
            this.pendingParams.putValue(EffectType.GLITCH_OFFSET, progress);
            this.pendingParams.putValue(EffectType.ALPHA_BLEND, 100);
        } else if (this.groupId == 143L) {
            this.pendingParams.putValue(EffectType.GLITCH2_OFFSET, progress);
            this.pendingParams.putValue(EffectType.ALPHA_BLEND, 100);
        } else if (this.groupId == 145L) {
            this.pendingParams.putValue(EffectType.GLITCH3_OFFSET, progress);
            this.pendingParams.putValue(EffectType.ALPHA_BLEND, 100);
        } else {
            this.pendingParams.putValue(EffectType.ALPHA_BLEND, progress);
        }

        // fromUser is not checked, so when globalUsed is false the factory is released on every
        // change, including the setProgress calls made by onItemClick and bindGroup.
        if (!this.globalUsed && this.callback != null) {
            this.callback.release();
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * In global mode the release happens once here, at the end of the drag, instead of on every
     * change. onSeekFinished then runs in both modes.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.callback != null) {
            if (this.globalUsed) {
                this.callback.release();
            }

            this.callback.onSeekFinished();
            // Progress is saved only while the bar is visible, so filters with adjustType 0 never
            // get an entry.
            if (seekBar != null && seekBar.isShown()) {
                this.progressByFilter.put(this.filterId, seekBar.getProgress());
            }

        }
    }

    /**
     * Unboxes ALPHA_BLEND. initDefaults guarantees a value exists from construction onward.
     */
    public int getAlphaProgress() {
        return (Integer) this.pendingParams.getValue(EffectType.ALPHA_BLEND);
    }

    public float getFloatParam(EffectType effect) {
        return (Float) this.pendingParams.getValue(effect);
    }

    private void initDefaults() {
        this.pendingParams.registerType(EffectType.ALPHA_BLEND, ValueType.IntType.INSTANCE);
        this.pendingParams.registerType(EffectType.GLITCH_OFFSET, ValueType.FLOAT.INSTANCE);
        this.pendingParams.registerType(EffectType.GLITCH2_OFFSET, ValueType.FLOAT.INSTANCE);
        this.pendingParams.registerType(EffectType.GLITCH3_OFFSET, ValueType.FLOAT.INSTANCE);
        this.pendingParams.putValue(EffectType.ALPHA_BLEND, 80);
        this.pendingParams.putValue(EffectType.GLITCH_OFFSET, 87.5f);
        this.pendingParams.putValue(EffectType.GLITCH2_OFFSET, 51.875f);
        this.pendingParams.putValue(EffectType.GLITCH3_OFFSET, 77.77f);
    }

    public void setGlobalUsed(boolean globalUsed) {
        this.globalUsed = globalUsed;
    }

    /**
     * Does nothing when the tapped filter is already selected. Otherwise it updates the seek bar,
     * the highlight, the listeners and the scroll position, in that order.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FilterItemAdapter adapter = (FilterItemAdapter) this.listView.getAdapter();
        int oldFilterId = adapter.selectedFilterId;
        IFilterInfo filterInfo = (IFilterInfo) parent.getItemAtPosition(position);
        // selectedFilterId holds a filter id, not a list index. The comparison and the view tag
        // lookup below both rely on that.
        if (oldFilterId != filterInfo.getFilterId()) {
            FilterGroupInfo group = adapter.getGroup();
            // groupId is updated before any setProgress call below, so the onProgressChanged it
            // triggers writes to the key for the new group.
            this.groupId = group.getId();
            if (filterInfo.getAdjustType() == 0) {
                this.seekBarContainer.setVisibility(GONE);
            } else {
                if (!this.seekBarContainer.isShown()) {
                    this.seekBarContainer.setVisibility(VISIBLE);
                }

                // A saved value wins. Otherwise the default depends on the group: groups 139, 143
                // and 145 get 87, 51 and 77, which are the integer parts of the initDefaults
                // floats 87.5, 51.875 and 77.77. Group 3 gets 100, group 24 gets 33, and
                // everything else gets 80.
                if (this.progressByFilter.containsKey(filterInfo.getFilterId())) {
                    this.seekBar.setProgress(this.progressByFilter.get(Integer.valueOf(filterInfo.getFilterId())));
                } else if (this.groupId == 3L) {
                    this.seekBar.setProgress(100);
                } else if (this.groupId == 139L) {
                    this.seekBar.setProgress(87);
                } else if (this.groupId == 143L) {
                    this.seekBar.setProgress(51);
                } else if (this.groupId == 145L) {
                    this.seekBar.setProgress(77);
                } else if (this.groupId == 24L) {
                    this.seekBar.setProgress(33);
                } else {
                    this.seekBar.setProgress(80);
                }
            }

            // The old row is found by its filter-id tag. Its icon background is set to transparent.
            View view2 = this.listView.findViewWithTag(oldFilterId);
            if (view2 != null) {
                ((View) view2.getParent()).findViewById(R.id.filter_icon).setBackgroundColor(Color.TRANSPARENT);
            }

            adapter.selectedFilterId = filterInfo.getFilterId();
            this.filterId = filterInfo.getFilterId();
            view.findViewById(R.id.filter_icon).setBackgroundColor(this.getResources().getColor(R.color.blue));
            if (this.selectListener != null) {
                this.selectListener.onFilterSelected(group, filterInfo);
            }

            if (this.callback != null) {
                this.callback.onHide();
            }

            // Keeps a neighbour in view. With first visible position 4, tapping 4 or 5 scrolls to
            // one before the tap (3 or 4). Tapping 8 scrolls to 9.
            if (this.listView.getFirstVisiblePosition() + 1 == position || this.listView.getFirstVisiblePosition() == position) {
                this.listView.smoothScrollToPosition(position - 1);
            } else {
                this.listView.smoothScrollToPosition(position + 1);
            }

            FilterUtils.resetFeatureFlag(filterInfo);
            adapter.notifyDataSetChanged();
        }
    }

    public void setFilterSelectListener(FilterGroupView.FilterSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Without a callback there is no adapter source, so the view is left unchanged. Otherwise the
     * bar is hidden first and shown again only when the current filter is found in the group and
     * is adjustable.
     */
    public void bindGroup(FilterGroupInfo group, IFilterInfo curFilterInfo, Bundle params) {
        if (this.callback == null) {
            return;
        }

        this.groupId = group.getId();
        this.seekBarContainer.setVisibility(GONE);
        this.listView.setVisibility(VISIBLE);
        FilterItemAdapter adapter = this.callback.createAdapter(group, this.getContext());
        adapter.setGroup(group);
        int pos = 0;
        // pos is the list index, used for scrolling. selectedFilterId gets the filter id. The two
        // differ unless ids match indexes.
        if (curFilterInfo != null && group.getFilterInfoList() != null) {
            List<IFilterInfo> filterInfos = group.getFilterInfoList();
            int count = filterInfos.size();

            // Linear search by filter id that stops at the first match. If nothing matches, pos
            // stays 0 and no filter is marked as selected.
            for (int i = 0; i < count; ++i) {
                IFilterInfo filterInfo = filterInfos.get(i);
                if (filterInfo.getFilterId() == curFilterInfo.getFilterId()) {
                    pos = i;
                    adapter.selectedFilterId = filterInfo.getFilterId();
                    if (curFilterInfo.getAdjustType() != 0) {
                        this.seekBarContainer.setVisibility(VISIBLE);
                        // With null params the seek bar keeps its previous progress. Bundle keys
                        // are the enum names. Glitch floats are truncated, so the default 51.875
                        // gives 51.
                        if (params != null) {
                            int progress;
                            if (group.getId() == 139L) {
                                progress = (int) params.getFloat(EffectType.GLITCH_OFFSET.name(), 87.5F);
                            } else if (group.getId() == 143L) {
                                progress = (int) params.getFloat(EffectType.GLITCH2_OFFSET.name(), 51.875F);
                            } else if (group.getId() == 145L) {
                                progress = (int) params.getFloat(EffectType.GLITCH3_OFFSET.name(), 77.77F);
                            } else {
                                progress = params.getInt(EffectType.ALPHA_BLEND.name(), 80);
                            }

                            this.seekBar.setProgress(progress);
                        }
                    }
                    break;
                }
            }
        }

        this.listView.setAdapter(adapter);
        this.listView.setSelection(pos);
    }

    /**
     * Returns null until bindGroup has set an adapter.
     */
    public FilterGroupInfo getCurrentDisplayData() {
        FilterItemAdapter adapter = (FilterItemAdapter) this.listView.getAdapter();
        return adapter == null ? null : adapter.getGroup();
    }

    /**
     * Redraws the current filter rows, for example after selection or feature flags change
     * elsewhere.
     */
    public void refresh() {
        if (this.listView != null && this.listView.getAdapter() != null) {
            ((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
        }
    }
}
