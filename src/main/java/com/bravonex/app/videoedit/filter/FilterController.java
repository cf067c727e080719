/*
 * Builds and drives a filter picker panel. The constructor inflates the layout, fills a pager
 * adapter from a FilterCatalog and starts an asynchronous fetch of filter group lists. On success
 * the list is handed to the main thread, ready groups get their filter infos loaded, and the
 * adapter is refilled before scrolling to a resolved group. adapterListener sits between the
 * adapter and the FilterListener callback: a tapped filter becomes currentGroup and currentFilter,
 * the seek bar is set up, and the choice is reported. Seek values are kept per filter id in
 * seekValues, so returning to a filter restores its last stored intensity.
 */
package com.bravonex.app.videoedit.filter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bravonex.app.R;
import com.bravonex.app.videoedit.filter.view.FilterAdapter;
import com.bravonex.app.videoedit.filter.view.FilterPagerAdapter;
import com.bravonex.app.videoedit.filter.view.FilterSeekBarView;
import com.bravonex.baselib.release.ImageConfig;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.imagelib.filter.FilterCatalog;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.app.iab.data.Purchase;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 滤镜选择面板的控制器
 */

public abstract class FilterController {

    private View rootView;
    private FilterListener callback;
    private FilterSeekBarView seekBar;
    private FilterPagerAdapter pagerAdapter;
    private FilterGroupInfo currentGroup;
    private IFilterInfo currentFilter;
    private ViewPager viewPager;
    private Context context;
    /**
     * Outer key is the filter id and inner key the effect type. It is written in onTrackingStopped
     * and read in onFilterSelected to restore a filter's last progress.
     */
    private Map<Integer, Map<FilterEffectMapper.EffectType, Float>> seekValues = new HashMap<>();
    /**
     * Decides which seek event reports a change. While false, onValueChanged forwards each
     * progress change and onTrackingStopped does not forward it again; while true, only the stop
     * event forwards it.
     */
    private boolean isSeekBarTracking = false;

    @Deprecated
    private static HashMap<String, Purchase> legacyItemCache = new HashMap<>();


    /**
     * 滤镜的回调接口
     */
    public interface FilterListener {

        // 选择Tab
        void onGroupSelected(FilterGroupInfo groupInfo);

        // 选择滤镜
        void onFilterApplied(FilterGroupInfo groupInfo, IFilterInfo filterInfo, int value);

        // 修改滤镜预览
        void onFilterPreview(ImageView imageView, IFilterInfo filterInfo);

        // 进度条改变
        void onSeekChanged(FilterEffectMapper.EffectType seekType, int value);

        // 打开商店
        void onStore();

        // 确认选择
        void onConfirm();

        // 取消选择
        void onCancel();
    }

    /**
     * 构造
     */
    public FilterController(Context context, int catalog_mode, FilterListener callback) {

        // Assigned first because setupViews uses the context to inflate the layout and build the
        // adapter.
        this.context = context;
        this.callback = callback;

        // The views must exist before loadFilters, because its callbacks scroll the ViewPager and
        // refill pagerAdapter.
        setupViews(catalog_mode);

        // 加载所有的滤镜资源
        loadFilters(-1);

    }


    /**
     * 恢复指定的Filter和滤镜
     *
     * @param groupInfo 配方
     * @param smooth    滑动viewpager智能自动选择滤镜
     */
    public void setGroup(FilterGroupInfo groupInfo, boolean smooth) {
        // 恢复状态
        currentGroup = groupInfo;
        // The adapter page for this group is replaced every time, and the pager is scrolled to it
        // only when smooth is true.
        applyGroup(groupInfo);
        // 切换Tab
        if (smooth) {
            scrollToGroup(groupInfo);
        }
    }


    /**
     * 应用滤镜
     */
    public void setFilter(IFilterInfo filterInfo, boolean smooth) {
        // Stored even when smooth is false, so a later scrollToGroup still selects this filter
        // once its page is shown.
        currentFilter = filterInfo;
        // 强制选择
        if (pagerAdapter != null && smooth) {
            pagerAdapter.selectFilter(currentGroup, filterInfo);
        }
    }


    /**
     * 通知Adapter更新
     */
    public void applyGroup(FilterGroupInfo groupInfo) {
        if (pagerAdapter != null) {
            pagerAdapter.replacePage(groupInfo, adapterListener);
        }
    }

    /**
     * 加载所有的滤镜资源,自动选择滤镜
     */
    public void loadAndApply(FilterGroupList groupList, String groupID, int groupIndex) {
        if (pagerAdapter != null) {
            // The adapter's groups are replaced first, because resolveGroup and scrollToGroup look
            // groups up through pagerAdapter.
            pagerAdapter.setGroups(groupList, adapterListener);

            // 恢复指定的Group
            FilterGroupInfo group = resolveGroup(currentGroup, groupID, groupIndex);
            scrollToGroup(group);
        }
    }


    /**
     * 选择Group
     */
    private void scrollToGroup(final FilterGroupInfo group) {
        // Nothing happens for a null group, for a group the adapter cannot index, or after release
        // has cleared viewPager.
        if (group != null) {
            int index = pagerAdapter.indexOf(group);
            if (index != -1 && viewPager != null) {
                // 通过增加OnPageChangeListener的Listener来实现首次选择Group的时候，再选择Filter
                ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        viewPager.removeOnPageChangeListener(this);
                        // 刷新选中
                        pagerAdapter.selectFilter(group, currentFilter);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                };
                // setCurrentItem to the page already shown would not fire onPageSelected, so the
                // filter is selected directly. Returning here also keeps the listener from being
                // registered and staying attached.
                if (viewPager.getCurrentItem() == index) {
                    // 已在该页,不会触发onPageSelected,直接选择
                    pagerAdapter.selectFilter(group, currentFilter);
                    return;
                }
                // 监听页码
                viewPager.addOnPageChangeListener(listener);
                // 通知跳转
                viewPager.setCurrentItem(index, currentFilter != null);
            }
        }
    }

    /**
     * Precedence: a package name in ImageConfig, which is cleared so it is used once, then GroupID
     * looked up by name, then groupIndex looked up by id, then the previous group if still usable,
     * and otherwise the first local group. For example, onResourceLoaded passes "" and -1, so with
     * no current group and no package this returns findLocalGroup().
     */
    private FilterGroupInfo resolveGroup(FilterGroupInfo group, String GroupID, int groupIndex) {
        if (!ImageConfig.getFilterPackage().isEmpty()) {
            GroupID = ImageConfig.getFilterPackage();
            ImageConfig.setFilterPackage(null);
        }
        if (!TextUtils.isEmpty(GroupID)) {
            group = pagerAdapter.findGroupByName(GroupID);
            if (group != null) {
                // A group found by name has its filter infos loaded from files before it is shown.
                group.setFilterInfoArray(FilterFileUtils.loadInfos(group));
            }
        } else if (groupIndex != -1) {
            group = pagerAdapter.findGroupById(groupIndex);
        } else if (group != null) {
            // 配方无效
            if (!group.isLocal()) {
                // A remote group whose files are not ready gives null, so scrollToGroup does
                // nothing.
                group = FilterFileUtils.isGroupReady(group) ? group : null;
            }
        } else {
            // 选择第1个
            group = pagerAdapter.findLocalGroup();
        }
        return group;
    }


    /**
     * Clearing callback turns every listener here into a no-op, and clearing viewPager stops
     * scrollToGroup; pagerAdapter is kept.
     */
    public void release() {
        this.context = null;
        callback = null;
        viewPager = null;
        seekValues.clear();
    }

    private void setupViews(int catalog_mode) {
        FilterCatalog filterCatalog = new FilterCatalog(catalog_mode, false);
        FilterGroupInfo[] groupArray = filterCatalog.groupArray;
        // The catalog groups are shared with the FilterGroupManager singleton, which loadFilters
        // later uses to fetch resources.
        FilterGroupManager.getInstance().setGroups(groupArray);
        // Arrays.asList is fixed-size and backed by groupArray, so the adapter is given its own
        // resizable copy.
        ArrayList<FilterGroupInfo> groupInfoList = new ArrayList<>(Arrays.asList(groupArray));
        // adapterListener is a field initializer, so it is already set here even though it is
        // declared below.
        pagerAdapter = new FilterPagerAdapter(context, groupInfoList, adapterListener);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, attachToRoot is ignored and the inflated view is returned
        // unattached, to be exposed through getView.
        View view = layoutInflater.inflate(R.layout.filter_fragment_layout, null, true);
        viewPager = (ViewPager) view.findViewById(R.id.filter_viewpager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.filter_tab);
        tabLayout.setupWithViewPager(viewPager);
        seekBar = (FilterSeekBarView) view.findViewById(R.id.photocolor_seek_bar);

        view.findViewById(R.id.filter_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button checks callback because release sets it to null while the views can
                // still be clicked.
                if (callback != null)
                    callback.onStore();
            }
        });

        // 确定
        view.findViewById(R.id.title_bar).setBackgroundResource(R.color.vh_grey_900);
        view.findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onConfirm();
            }
        });
        // 取消
        View btnCancel = view.findViewById(com.bravonex.cloudlib.R.id.btn_cancel);
        // The cancel button is hidden but keeps its listener.
        btnCancel.setVisibility(View.INVISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onCancel();
            }
        });
        ((TextView) view.findViewById(R.id.title)).setText(R.string.filter_text);
        rootView = view;
    }


    /**
     * 获取Tab.Page的View
     */
    public View getView() {
        return rootView;
    }

    /**
     * 当前选中的Group
     */
    public FilterGroupInfo getCurrentGroup() {
        return currentGroup;
    }

    /**
     * 当前选中的Filter
     */
    public IFilterInfo getCurrentFilter() {
        return currentFilter;
    }


    /**
     * 异步加载本地/线上的配方,第1次进入或恢复的时候调用此方法
     */
    public void loadFilters(final int groupIndex) {
        FilterGroupManager manager = FilterGroupManager.getInstance();
        // onError and onFinish scroll right away with whatever group is current, so the panel
        // shows without waiting for the list.
        manager.fetchResources(3, 0, 20, true, FilterGroupList.class, new ResourceCallback2<FilterGroupList>() {
            @Override
            public void onSuccess(final FilterGroupList groupList) {
                // An already-completed Completable observed on the main thread moves
                // onResourceLoaded onto the UI thread, since it touches the adapter and ViewPager.
                Completable.complete().observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onComplete() {
                        onResourceLoaded(groupList, groupIndex);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }
                });
            }

            @Override
            public void onError(int code, Exception exception) {
                // 直接显示界面,不要耽搁
                scrollToGroup(currentGroup);
            }

            @Override
            public void onFinish() {
                // 直接显示界面,不要耽搁
                scrollToGroup(currentGroup);
            }
        });
    }

    private void onResourceLoaded(FilterGroupList groupList, int groupIndex) {
        // A null list is ignored, leaving the catalog groups from setupViews in place.
        if (groupList == null) return;

        for (FilterGroupInfo g : groupList) {
            // Only groups whose files are ready get their filter infos loaded; the others keep
            // whatever info they already had.
            if (FilterFileUtils.isGroupReady(g)) g.setFilterInfoArray(FilterFileUtils.loadInfos(g));
        }

        // An empty group id makes resolveGroup skip the name lookup unless ImageConfig holds a
        // package.
        loadAndApply(groupList, "", groupIndex);
    }

    private FilterAdapter.FilterViewListener adapterListener = new FilterAdapter.FilterViewListener() {
        @Override
        public void onFilterSelected(FilterGroupInfo groupInfo, IFilterInfo filterInfo, boolean smooth) {
            if (groupInfo != null && filterInfo != null) {
                //防止重复点击
                if (!smooth && currentGroup != null && currentGroup.id.equals(groupInfo.id)) {
                    if (currentFilter != null && currentFilter.getFilterId() == filterInfo.getFilterId())
                        return;
                }
                // Used when no value is stored for this filter and the group id has no entry in
                // the switch below.
                int defaultSeek = 80;
                // Adjust type 0 hides the seek bar, but the progress is still set to 80 and 80 is
                // reported to the callback.
                if (filterInfo.getAdjustType() == 0) {
                    seekBar.setVisibility(View.GONE);
                } else {
                    // 显示SeekBar
                    if (!seekBar.isShown())
                        seekBar.setVisibility(View.VISIBLE);

                    Map<FilterEffectMapper.EffectType, Float> map = seekValues.get(filterInfo.getFilterId());
                    FilterEffectMapper.EffectType seekType = FilterEffectMapper.toEffectType((int) groupInfo.getId());
                    // A stored value wins over the per-group defaults. For example, a filter in
                    // group 139 starts at 87; after the user stops at 40, 40.0f is stored and
                    // later read back as 40.
                    if (map != null && map.containsKey(seekType)) {
                        defaultSeek = map.get(seekType).intValue();
                    } else {
                        int id = (int) groupInfo.getId();
                        switch (id) {
                            case 3:
                                defaultSeek = 100;
                                break;
                            case 139:
                                defaultSeek = 87;
                                break;
                            case 145:
                                defaultSeek = 77;
                                break;
                            case 143:
                                defaultSeek = 51;
                                break;
                            case 24:
                                defaultSeek = 33;
                                break;
                        }
                    }

                    // A new listener per selection records the effect type under which
                    // onTrackingStopped stores the progress.
                    seekBar.setSeekBarInferface(new SeekBarListener(seekType));
                }
                seekBar.setSeekBarProgress(defaultSeek);
                // The selection is updated before the callback, so getCurrentGroup and
                // getCurrentFilter already return the new choice inside onFilterApplied.
                currentGroup = groupInfo;
                currentFilter = filterInfo;
                if (callback != null)
                    callback.onFilterApplied(groupInfo, filterInfo, defaultSeek);
            }
        }

        @Override
        public void clearSelection() {
            if (pagerAdapter != null)
                pagerAdapter.clearSelection();
        }

        @Override
        public IFilterInfo getSelectedFilter() {
            return getCurrentFilter();
        }

        @Override
        public FilterGroupInfo getSelectedGroup() {
            return getCurrentGroup();
        }

        @Override
        public void onGroupSelected(FilterGroupInfo groupInfo) {
            // Group切换
            if (callback != null)
                callback.onGroupSelected(groupInfo);
        }

        @Override
        public void loadThumbnail(ImageView view, IFilterInfo filterInfo) {
            if (callback != null) {
                callback.onFilterPreview(view, filterInfo);
            }
        }


    };

    /**
     * Reports seek bar changes to the callback and stores the final progress per filter and effect
     * type.
     */
    private class SeekBarListener implements FilterSeekBarView.FilterSeekBarListener {

        private FilterEffectMapper.EffectType filterType;

        public SeekBarListener(FilterEffectMapper.EffectType effectType) {
            filterType = effectType;
        }

        @Override
        public void onTrackingStarted() {
        }

        @Override
        public void onValueChanged(int progress) {
            if (!isSeekBarTracking && callback != null && currentGroup != null && currentFilter != null) {
                // The reported effect type is worked out again from the current group, not taken
                // from filterType.
                FilterEffectMapper.EffectType seekType = FilterEffectMapper.toEffectType((int) currentGroup.getId());
                callback.onSeekChanged(seekType, progress);
            }
        }

        @Override
        public void onTrackingStopped(SeekBar seekBar) {
            if (callback != null) {
                // The progress is read from the SeekBar passed in, which hides the seekBar field
                // inside this method.
                int progress = seekBar.getProgress();
                if (isSeekBarTracking && currentGroup != null && currentFilter != null) {
                    FilterEffectMapper.EffectType seekType = FilterEffectMapper.toEffectType((int) currentGroup.getId());
                    callback.onSeekChanged(seekType, progress);
                }
                // 保存进度
                if (seekBar != null && seekBar.isShown() && currentGroup != null && currentFilter != null) {
                    Map<FilterEffectMapper.EffectType, Float> map = seekValues.get(currentFilter.getFilterId());
                    if (map == null)
                        map = new ConcurrentHashMap<>();

                    map.put(filterType, Float.valueOf(progress));
                    seekValues.put(currentFilter.getFilterId(), map);
                }
            }
        }
    }

}
