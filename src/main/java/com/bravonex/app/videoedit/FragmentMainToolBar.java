/*
 * Shows the video editor's first-level tools as a horizontal list and forwards taps to the hosting
 * activity through Listener. TOOL_ITEMS gives each tool's order and resources; buildItems turns it
 * once into models, and filterVisibleItems picks the ones to show from showTrim and soundState,
 * which come from the arguments set by newInstance. Taps go through ToolBarAdapter, which reports
 * an action code and asks the listener to open the matching editor, or toggles the sound item in
 * place. The scroll offset is reported when scrolling stops and restored from the arguments after
 * layout, while a RecyclerAutoPlayHelper is driven by the lifecycle and by full data changes.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.infoc.gridplus.GridEditClickReport;
import com.bravonex.app.videoedit.adapter.ExposureReporter;
import com.bravonex.app.videoedit.adapter.ToggleItem;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.sns.data.list.item.ShareCallback;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.cloudlib.sns.videolist.autoplay.AutoPlayContract;
import com.bravonex.cloudlib.sns.videolist.autoplay.RecyclerAutoPlayHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FragmentMainToolBar extends FragmentVideoEditBase {

    /**
     * Set only when the host context implements Listener; otherwise taps and scroll reports are
     * dropped.
     */
    private Listener listener;
    private ToolBarAdapter adapter;
    private RecyclerView itemList;

    /**
     * Holds every tool model, visible or not. It is built once and reused when the view is
     * recreated, while the adapter gets a filtered copy.
     */
    private ArrayList<ExposureReporter> items;
    private RecyclerAutoPlayHelper impressionTracker;
    /**
     * DISABLED hides the sound item; the other two states show it unselected or selected.
     */
    private SoundItemState soundState = SoundItemState.VIDEO_SOUND_ITEM_STATE_DISABLED;
    /**
     * Each row is {pageType, icon font string, label string}; the sound row (13) adds a second
     * icon and label pair for its other state. Row order is display order, and pageType is the key
     * for the click switch and the visibility rules.
     */
    private static final Object[][] TOOL_ITEMS = {
            {1, R.string.iconfont_vid_trim, R.string.videogrid_trim},
            {2, R.string.iconfont_vid_icon_ratio, R.string.ratio_text},
            {5, R.string.iconfont_vid_icon_blur, R.string.blur_text},
            {9, R.string.iconfont_vid_speed_video, R.string.speed},
            {7, R.string.iconfont_vid_icon_font, R.string.text_text},
            {6, R.string.iconfont_vid_ic_filter, R.string.filter_text},
            {4, R.string.iconfont_vid_background, R.string.background_text},
            {8, R.string.iconfont_vid_sticker, R.string.sticker_text},
            {3, R.string.iconfont_vid_icon_music, R.string.video_music},
            {13, R.string.iconfont_vid_volume_on, R.string.video_grid_volume_on,
                    R.string.iconfont_vid_volume_off, R.string.video_grid_volume_off},
            {10, R.string.iconfont_vid_icon_rotate, R.string.rotate_text},
            {11, R.string.iconfont_vid_icon_crop, R.string.crop_text},
            {12, R.string.iconfont_ic_watermark, R.string.watermark}
    };

    private boolean showTrim = true;
    private int scrollX = 0;

    /**
     * The sound state is stored as its ordinal, so TOGGLED is saved as 2 and read back as
     * values()[2] in onCreate; reordering the enum changes what saved arguments mean. A null state
     * is stored as DISABLED.
     */
    public static FragmentMainToolBar newInstance(boolean showTrim, int scrollX, SoundItemState soundState) {
        FragmentMainToolBar fragment = new FragmentMainToolBar();
        Bundle args = new Bundle();
        args.putBoolean("key_show_trim", showTrim);
        args.putInt("key_scroll_x", scrollX);
        if (soundState == null) {
            soundState = SoundItemState.VIDEO_SOUND_ITEM_STATE_DISABLED;
        }
        args.putInt("key_video_sound_item_state", soundState.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The defaults match the field initialisers, so a fragment without arguments shows
            // trim, starts unscrolled and hides the sound item.
            showTrim = bundle.getBoolean("key_show_trim", true);
            scrollX = bundle.getInt("key_scroll_x", 0);
            soundState = SoundItemState.values()[bundle.getInt("key_video_sound_item_state", SoundItemState.VIDEO_SOUND_ITEM_STATE_DISABLED.ordinal())];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_edit_bottom_fragment, container, false);
        itemList = view.findViewById(R.id.item_list);
        if (items == null) {
            items = buildItems();
        }
        // The adapter receives a new list, not items itself, so hidden tools take no adapter
        // positions.
        adapter = new ToolBarAdapter(listener, filterVisibleItems());
        itemList.setAdapter(adapter);
        itemList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        itemList.addOnScrollListener(scrollListener);
        // The adapter serves as the helper's item provider through getItemAt and getSize.
        impressionTracker = new RecyclerAutoPlayHelper(adapter, itemList, 0, 1, 2);
        adapter.registerAdapterDataObserver(dataObserver);
        // Deferred until the list has been laid out, so that the saved offset can be scrolled to.
        itemList.post(new Runnable() {
            @Override
            public void run() {
                if (itemList != null) {
                    itemList.scrollBy(scrollX, 0);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (impressionTracker != null) {
            impressionTracker.checkAndPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (impressionTracker != null) {
            impressionTracker.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (impressionTracker != null) {
            impressionTracker.reset();
        }
        if (adapter != null) {
            // Both listeners are removed so that the adapter and the list no longer call back into
            // this fragment.
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (itemList != null) {
            itemList.removeOnScrollListener(scrollListener);
        }
    }

    private ArrayList<ExposureReporter> buildItems() {
        ArrayList<ExposureReporter> list = new ArrayList<>();
        for (int i = 0; i < TOOL_ITEMS.length; i++) {
            // The cells are Objects holding boxed ints; the (int) casts unbox them, and a
            // non-Integer cell would throw ClassCastException.
            int pageType = (int) TOOL_ITEMS[i][0];
            if (isSoundItem(pageType)) {
                int iconFontRes = (int) TOOL_ITEMS[i][1];
                int textRes = (int) TOOL_ITEMS[i][2];
                int stateOnIconFontRes = (int) TOOL_ITEMS[i][3];
                int stateOnTextRes = (int) TOOL_ITEMS[i][4];

                // The initial selection comes from TOGGLED here, but filterVisibleItems sets it
                // again from soundState.
                ToggleItem item = new ToggleItem(pageType, textRes, iconFontRes, stateOnTextRes, stateOnIconFontRes, soundState == SoundItemState.VIDEO_SOUND_ITEM_STATE_TOGGLED);
                list.add(item);
            } else {
                int iconFontRes = (int) TOOL_ITEMS[i][1];
                int textRes = (int) TOOL_ITEMS[i][2];

                ExposureReporter reporter = new ExposureReporter(pageType, textRes, iconFontRes);
                list.add(reporter);
            }
        }
        return list;
    }

    /**
     * Trim is hidden when showTrim is false, and sound is hidden when the state is DISABLED.
     * Example: showTrim false with DISABLED leaves 11 of the 13 tools.
     */
    private boolean isVisibleItem(int pageType) {
        switch (pageType) {
            case 1:
                return showTrim;
            case 13:
                return soundState != SoundItemState.VIDEO_SOUND_ITEM_STATE_DISABLED;
            default:
                return true;
        }
    }

    private boolean isSoundItem(int pageType) {
        switch (pageType) {
            case 13:
                return true;
            default:
                return false;
        }
    }

    public void setSoundState(SoundItemState state) {
        // An unchanged state does nothing. Before the view exists only the field changes, and
        // onCreateView uses the new value later.
        if (soundState != state) {
            soundState = state;
            if (adapter != null) {
                adapter.setItems(filterVisibleItems());
                // The full refresh fires dataObserver.onChanged, which calls playAll.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Relies on items having been built in onCreateView; setSoundState calls this only once the
     * adapter exists. The sound item's selection is overwritten from soundState on every call, so
     * a toggle made by tapping lasts only until the next rebuild.
     */
    private ArrayList<ExposureReporter> filterVisibleItems() {
        ArrayList<ExposureReporter> list = new ArrayList<>();
        for (ExposureReporter i : items) {
            if (isVisibleItem(i.getPageType())) {
                if (i instanceof ToggleItem) {
                    ToggleItem toggleItem = (ToggleItem) i;
                    switch (soundState) {
                        case VIDEO_SOUND_ITEM_STATE_NOT_TOGGLED:
                            toggleItem.setSelected(false);
                            list.add(toggleItem);
                            break;
                        case VIDEO_SOUND_ITEM_STATE_TOGGLED:
                            toggleItem.setSelected(true);
                            list.add(toggleItem);
                            break;
                        default:
                            break;
                    }
                } else {
                    list.add(i);
                }

            }
        }
        return list;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    /**
     * onToolSelected opens a plain tool, onToolSelectedWithState carries the sound item's new
     * selected state, and onScrolled receives the horizontal offset after scrolling stops.
     */
    public interface Listener {
        void onToolSelected(VideoEditActivity.FragmentType type);

        void onToolSelectedWithState(VideoEditActivity.FragmentType type, boolean enable);

        void onScrolled(final int scrollX);
    }

    /**
     * Static, and holds the listener through a WeakReference, so the adapter keeps neither the
     * fragment nor its host alive. Once the listener is collected, taps do nothing.
     */
    private static class ToolBarAdapter extends RecyclerView.Adapter implements AutoPlayContract.ItemProvider {

        public ToolBarAdapter(Listener listener, List<ExposureReporter> items) {
            this.listenerRef = new WeakReference(listener);
            this.items = items;
        }

        /**
         * Callers must notify afterwards; setSoundState does so with notifyDataSetChanged.
         */
        public void setItems(List<ExposureReporter> items) {
            this.items = items;
        }

        private WeakReference<Listener> listenerRef;
        private List<ExposureReporter> items;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((BaseViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public com.bravonex.baselib.common.BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_edit_first_level_item, parent, false);
            return new com.bravonex.baselib.common.BaseViewHolder(inflate);
        }

        public void bindItemHolder(com.bravonex.baselib.common.BaseViewHolder holder, int position) {
            ExposureReporter data= items.get(position);
            if(data!= null) {
                IconFontTextView icon = (IconFontTextView) holder.getView(R.id.iconfont_text);
                TextView text = (TextView) holder.getView(R.id.function_text);
                View event = holder.getView(R.id.item_area);
                icon.setText(data.getFlag());
                text.setText(data.getPosition());
                // The lambda captures the position at bind time, and the sound toggle later passes
                // it to notifyItemChanged.
                event.setOnClickListener(view -> onItemClicked(data, position, view));
            }
        }

        private void onItemClicked(ExposureReporter data, int position, View view) {
            dispatchItemClick(data, position);
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * Each tool reports its own action code to GridEditClickReport and then opens the matching
         * editor. The sound item (13) instead flips its state, rebinds only its row and passes the
         * new state to onToolSelectedWithState. When the listener is gone, nothing happens, not
         * even the report.
         */
        private void dispatchItemClick(ExposureReporter data, int position) {
            int pageType = data.getPageType();
            Listener listener = listenerRef.get();
            if (listener != null) {
                switch (pageType) {
                    case 1:
                        GridEditClickReport.reportNoImageAction(203);
                        listener.onToolSelected(VideoEditActivity.FragmentType.TRIM);
                        break;
                    case 2:
                        GridEditClickReport.reportNoImageAction(103);
                        listener.onToolSelected(VideoEditActivity.FragmentType.RATIO);
                        break;
                    case 3:
                        GridEditClickReport.reportNoImageAction(120);
                        listener.onToolSelected(VideoEditActivity.FragmentType.MUSIC);
                        break;
                    case 4:
                        GridEditClickReport.reportNoImageAction(108);
                        listener.onToolSelected(VideoEditActivity.FragmentType.BACKGROUND);
                        break;
                    case 5:
                        GridEditClickReport.reportNoImageAction(109);
                        listener.onToolSelected(VideoEditActivity.FragmentType.BLUR);
                        break;
                    case 6:
                        GridEditClickReport.reportNoImageAction(105);
                        listener.onToolSelected(VideoEditActivity.FragmentType.FILTER);
                        break;
                    case 7:
                        GridEditClickReport.reportNoImageAction(107);
                        listener.onToolSelected(VideoEditActivity.FragmentType.TEXT_INPUT);
                        break;
                    case 8:
                        GridEditClickReport.reportNoImageAction(104);
                        listener.onToolSelected(VideoEditActivity.FragmentType.STICKER);
                        break;
                    case 9:
                        GridEditClickReport.reportNoImageAction(202);
                        listener.onToolSelected(VideoEditActivity.FragmentType.SPEED);
                        break;
                    case 10:
                        GridEditClickReport.reportNoImageAction(119);
                        listener.onToolSelected(VideoEditActivity.FragmentType.ROTATE);
                        break;
                    case 11:
                        GridEditClickReport.reportNoImageAction(102);
                        listener.onToolSelected(VideoEditActivity.FragmentType.CROP);
                        break;
                    case 12:
                        GridEditClickReport.reportNoImageAction(116);
                        listener.onToolSelected(VideoEditActivity.FragmentType.WATERMARK);
                        break;
                    case 13:
                        GridEditClickReport.reportNoImageAction(124);
                        if (data instanceof ToggleItem) {
                            ToggleItem toggleItem = (ToggleItem) data;
                            toggleItem.toggle();
                            // notifyItemChanged reaches observers as an item-range change, not
                            // onChanged, so dataObserver does not call playAll here.
                            notifyItemChanged(position);
                            listener.onToolSelectedWithState(VideoEditActivity.FragmentType.VIDEO_SOUND, toggleItem.isSelected());
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public ShareCallback getItemAt(int index) {
            // An index out of range gives null rather than an exception.
            if (index >= 0 && index < getItemCount()) {
                return items.get(index);
            }
            return null;
        }

        @Override
        public int getSize() {
            return getItemCount();
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                // Reporting only on IDLE sends one offset per scroll or fling, after it has
                // settled.
                case RecyclerView.SCROLL_STATE_IDLE:
                    if (listener != null && recyclerView != null) {
                        listener.onScrolled(recyclerView.computeHorizontalScrollOffset());
                    }
                    break;
            }
        }
    };

    /**
     * Only whole-list changes are observed; single-item changes do not reach playAll.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (impressionTracker != null) {
                impressionTracker.playAll();
            }
        }
    };

    public enum SoundItemState {
        VIDEO_SOUND_ITEM_STATE_DISABLED,
        VIDEO_SOUND_ITEM_STATE_NOT_TOGGLED,
        VIDEO_SOUND_ITEM_STATE_TOGGLED
    }
}
