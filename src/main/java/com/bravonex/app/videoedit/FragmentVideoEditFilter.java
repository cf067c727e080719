/*
 * Hosts a filter picker for video editing. A FilterController built in onCreate supplies the
 * filter bar view, and its callbacks are routed through panelListener. Seek and applied-filter
 * events go to the host via FilterListener. Group and store taps launch other screens with request
 * code 1002, and a successful result reloads the panel with the returned group. Preview icons come
 * from an in-memory bitmap cache unless GL is restricted. The controller is created in onCreate
 * and released in onDestroy, so its view is detached in onDestroyView and added again on the next
 * onCreateView.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.videoedit.activity.MainProcessDialogActivity;
import com.bravonex.app.videoedit.filter.DefaultFilterController;
import com.bravonex.app.videoedit.filter.FilterController;
import com.bravonex.baselib.cache.LruMemoryCache;
import com.bravonex.baselib.gl.GlConfig;
import com.bravonex.baselib.release.ImageConfig;
import com.bravonex.imagelib.loader.BitmapCache;
import com.bravonex.imagelib.loader.FilterCacheKey;
import com.bravonex.imagelib.loader.LoadOptions;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.FilterParentFragment;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.io.FileInputStream;

public class FragmentVideoEditFilter extends FilterParentFragment implements VideoPlayer {
    private FilterGroupInfo groupInfo;
    private FilterListener listener;
    private FilterController filterPanel;
    private IFilterInfo filterInfo;
    private ViewGroup filterBar;

    private static final String ARG_KEY_INIT_GROUP_INFO = "arg_key_init_group_info";
    private static final String ARG_KEY_INIT_FILTER_INFO = "arg_key_init_filter_info";

    /**
     * Turns controller events into host callbacks, screen launches and panel switches. The
     * host-facing calls are skipped when no FilterListener is attached.
     */
    private FilterController.FilterListener panelListener = new FilterController.FilterListener() {

        @Override
        public void onFilterPreview(ImageView img, IFilterInfo item) {


            // With GL restricted, no filtered preview is rendered and the item's own drawable is
            // shown instead.
            if(!GlConfig.getInstance().isRestricted()) {
                int size = (int)getResources().getDimension(R.dimen.filter_icon);
                // The cache key is the fixed asset name plus the filter id, so each filter gets
                // its own cached preview at filter_icon size.
                String key = "drawable/filter_preview.png" + item.getFilterId();
                LoadOptions options = new LoadOptions(size, size, Bitmap.Config.ARGB_8888, 0);


                FilterCacheKey cacheKey = FilterCacheKey.create(key, previewSource, item, options);

                // imageCache stays null until initImageCache runs on an added fragment, and in
                // that case no image is set here.
                if (imageCache != null) {
                    imageCache.display(img, cacheKey,
                            item.getDrawable(img.getContext()));
                }
            } else {
                img.setImageDrawable(item.getDrawable(img.getContext()));
            }
        }

        @Override
        public void onSeekChanged(FilterEffectMapper.EffectType type, int progress) {
            if(listener != null) {
                listener.onFilterSelected(type, progress);
            }
        }

        @Override
        public void onGroupSelected(FilterGroupInfo item) {
            // Request code 1002 matches the check in onActivityResult, which reloads filters for
            // the returned group.
            MainProcessDialogActivity.start(getActivity(), item, 1002);
        }

        @Override
        public void onFilterApplied(FilterGroupInfo item, IFilterInfo filterInfo, int progress) {
            // Incomplete selections are dropped rather than forwarded.
            if(item == null || filterInfo == null)
                return;

            if(listener != null) {
                listener.onFilterGroupSelected(item, filterInfo, progress);
            }
        }

        @Override
        public void onStore() {
            if(getActivity() != null) {
                StoreActivity.startForResult(getActivity(), 2, 1002);
            }
        }

        @Override
        public void onConfirm() {
            // Confirm and cancel both just go back to the main panel, and only when the host is a
            // VideoEditActivity; neither sends anything to the listener.
            FragmentActivity activity = getActivity();
            if(activity instanceof VideoEditActivity) {
                ((VideoEditActivity)activity).showFragment(VideoEditActivity.FragmentType.MAIN);
            }
        }

        @Override
        public void onCancel() {
            FragmentActivity activity = getActivity();
            if(activity instanceof VideoEditActivity) {
                ((VideoEditActivity)activity).showFragment(VideoEditActivity.FragmentType.MAIN);
            }
        }
    };

    public interface FilterListener {
        void onFilterSelected(FilterEffectMapper.EffectType type, int progress);

        void onFilterGroupSelected(FilterGroupInfo groupInfo, IFilterInfo item, int progress);
    }

    public static FragmentVideoEditFilter newInstance(FilterGroupInfo groupInfo, IFilterInfo filterInfo) {
        FragmentVideoEditFilter fragmentVideoEditFilter = new FragmentVideoEditFilter();
        // Arguments are set only when groupInfo is given, so a filterInfo passed on its own is
        // discarded.
        if (groupInfo != null) {
            Bundle args = new Bundle();
            args.putParcelable(ARG_KEY_INIT_GROUP_INFO, groupInfo);
            args.putParcelable(ARG_KEY_INIT_FILTER_INFO, filterInfo);
            fragmentVideoEditFilter.setArguments(args);
        }
        return fragmentVideoEditFilter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof FilterListener) {
            listener = (FilterListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        if (data != null) {
            groupInfo = data.getParcelable(ARG_KEY_INIT_GROUP_INFO);
            filterInfo = data.getParcelable(ARG_KEY_INIT_FILTER_INFO);
        }
        // Built before any view exists; setupFilterBar later adds its view to the bar.
        filterPanel = new DefaultFilterController(getContext(), panelListener);
        if(groupInfo != null) {
            filterPanel.setGroup(groupInfo, true);
        }

        if(filterInfo != null) {
            filterPanel.setFilter(filterInfo, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with -1 on every resume, but only when ImageConfig names a filter package.
        if(filterPanel != null && !TextUtils.isEmpty(ImageConfig.getFilterPackage())) {
            filterPanel.loadFilters(-1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set to null after release, so the later null checks in onResume, setupFilterBar and
        // onActivityResult skip the released controller.
        if(filterPanel != null) {
            filterPanel.release();
            filterPanel = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // initImageCache runs first so the cache exists by the time setupFilterBar attaches the
        // controller's view.
        View filterLayout = inflater.inflate(R.layout.video_filter_fragment, null);
        initImageCache();
        setupFilterBar(filterLayout);
        return filterLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseResources();
        if(filterBar != null) {
            // Detaching the controller's view lets the next onCreateView add it to a fresh bar,
            // since an Android view can have only one parent.
            filterBar.removeAllViews();
            filterBar = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK; the returned group's id chooses what loadFilters loads.
        if(requestCode == 1002 && resultCode == -1 && data != null) {
            FilterGroupInfo info =
                    data.getParcelableExtra("extra_resource_info");

            if (info != null && filterPanel != null) {
                filterPanel.loadFilters((int)info.getId());
            }
        }
    }

    private void setupFilterBar(View view) {
        filterBar = (ViewGroup) view.findViewById(R.id.video_filter_list_bar);
        // With no controller, as after onDestroy, the bar is left empty.
        if(filterPanel != null) {
            filterBar.addView(filterPanel.getView());
        }
    }

    @Override
    public void initImageCache() {
        // Needs an attached fragment; otherwise imageCache is left as it was.
        if (!isAdded()) {
            return;
        }
        imageCache = new BitmapCache(
                new LruMemoryCache(Math.round(Runtime.getRuntime().maxMemory() * 0.15F)));
        imageCache.setLoadMode(3);
        imageCache.setBitmapSource(new BitmapCache.BitmapLoader() {

            @Override
            public Bitmap loadBitmap(FilterCacheKey key) {
                Bitmap bmp = null;
                IFilterInfo filterInfo = key.filterInfo;
                try {
                    // Bitmaps come from the filter info itself; any exception is logged and yields
                    // null.
                    bmp = filterInfo.getBitmap(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                    bmp = null;
                }
                return bmp;
            }

            @Override
            public FileInputStream openStream(FilterCacheKey key) {
                // Always null; no stream source is offered.
                return null;
            }
        });
    }

    /**
     * Player stubs: no playback state is kept, and both queries report false.
     */
    @Override
    public void setPlayState(VideoPlayer.PlayState playState) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }
}
