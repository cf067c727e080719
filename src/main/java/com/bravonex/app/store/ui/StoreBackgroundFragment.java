/*
 * Shows downloadable backgrounds in a store page, grouped by tag tabs that filter the loaded list.
 * loadPage asks StoreLoader for a page, passing a transformer that applies purchase state and a
 * listener that rebuilds the tabs on the main thread. onItemsLoaded indexes the loaded items in
 * the adapter, then hands on only those of the selected tab. Selecting a tab replaces the adapter
 * items from that index. Opening an item shows a preview dialog whose download or use callbacks
 * record the background and select it.
 */
package com.bravonex.app.store.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.bg.BackgroundTagInfo;
import com.bravonex.app.store.MainThreadListCallback;
import com.bravonex.app.store.StoreLoader;
import com.bravonex.app.store.ui.adapter.BackgroundAdapter;
import com.bravonex.app.store.ui.adapter.BaseStoreAdapter;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.resources.ResourceTransformer;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.CrashlyticsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StoreBackgroundFragment extends StoreBaseFragment<BackgroundResourcesInfo> {

    /**
     * Index into the tag list found by findTagPosition; read later by the delayed scroll in
     * subscribeToEvents.
     */
    private int tagPosition;
    /**
     * Stays null unless the host activity is a ParentActivity; passed as is to the preview dialog.
     */
    private ToponRewardedAdLoader rewardedAdLoader;
    /**
     * Pending delayed tab scroll, disposed in onDestroy so it cannot run after the fragment is
     * destroyed.
     */
    private io.reactivex.disposables.Disposable loadDisposable;

    /**
     * Holds the fragment weakly so a pending tag load does not keep it from being collected; if
     * the fragment is gone the tags are dropped.
     */
    static class TagListener implements TagLoadCallback {

        private WeakReference<StoreBackgroundFragment> fragmentRef;

        public TagListener(StoreBackgroundFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onTagsLoaded(List<BackgroundTagInfo> tags) {
            // Tabs are rebuilt on the main thread
            io.reactivex.Completable.create((io.reactivex.CompletableOnSubscribe) emitter -> {
                // The reference is checked each time because the fragment can be collected between
                // load and delivery.
                if (fragmentRef.get() != null) {
                    fragmentRef.get().updateTabs(tags);
                }
                emitter.onComplete();
            }).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
        }

    }

    public interface TagLoadCallback {

        void onTagsLoaded(List<BackgroundTagInfo> tags);

    }

    /**
     * Runs on each loaded list before delivery, merging in purchase state for locked items; holds
     * the fragment weakly like TagListener.
     */
    static class ResourceLoadCallback implements ResourceTransformer<List<BackgroundResourcesInfo>> {

        private WeakReference<StoreBackgroundFragment> fragmentRef;

        public ResourceLoadCallback(StoreBackgroundFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<BackgroundResourcesInfo> transform(List<BackgroundResourcesInfo> list) {
            // Null or empty lists are returned as is, so there is nothing to look up.
            if (list == null || list.size() == 0) {
                return list;
            }

            // When no product ids are collected the list needs no purchase state and is returned
            // unchanged.
            List productIds = ResourceLockUtils.collectProductIds(list);
            if (productIds == null) {
                return list;
            }

            // The purchase query needs the fragment; if it has been collected the list passes
            // through without purchase state.
            if (fragmentRef.get() != null) {
                list = ResourceLockUtils.applyIapState(fragmentRef.get().queryFilterInfo(productIds,
                        (List) null), null, list);
            }
            return list;
        }

    }

    @Override
    public int getType() {
        return R.drawable.ic_store_background;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    protected int getStoreType() {
        return 5;
    }

    @Override
    public CharSequence getTitle(Context context, boolean fromResource) {
        return getTitleText(context, fromResource);
    }

    public String getTitleText(Context context, boolean fromResource) {
        return context.getString(R.string.store_background);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.store_get_more_bg);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.store_no_more_bg);
    }

    public String getTipText(Context context) {
        return context.getString(R.string.store_background_tip);
    }

    @Override
    protected BaseStoreAdapter createAdapter() {
        return new BackgroundAdapter(getContext());
    }

    /**
     * Registers the tab listener that swaps the visible items; does nothing when the layout has no
     * tab bar.
     */
    @Override
    protected void startTiming() {
        if (tabLayout == null) {
            return;
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Ignored when the fragment is unavailable or before an adapter exists.
                if (tab != null && adapter != null && !isUnavailable()) {
                    BackgroundTagInfo tagInfo = (BackgroundTagInfo) tab.getTag();
                    SparseArray<BackgroundResourcesInfo>
                            infos = ((BackgroundAdapter) adapter).getInfos();
                    // A tab with no tag, an empty tag or no index yet leaves the current list as
                    // it is.
                    if (tagInfo == null || infos == null
                            || tagInfo.packages == null || tagInfo.packages.size() <= 0) {
                        return;
                    }

                    // Items follow the tag's package order; packages not in the index are skipped,
                    // so a tag listing a, b and c with only b loaded shows one item.
                    List<BackgroundResourcesInfo> items = new ArrayList<>();
                    for (String pack : tagInfo.packages) {
                        BackgroundResourcesInfo info = infos.get(pack.hashCode());
                        if (info != null) {
                            items.add(info);
                        }
                    }

                    setSourceTag(String.valueOf(tagInfo.id));

                    // Auto-notify is switched off while the items are replaced and restored after
                    // the one explicit notifyDataSetChanged; the list then jumps back to the top.
                    adapter.setAutoNotify(false);
                    adapter.clear();
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    adapter.setAutoNotify(true);
                    recyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //Nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //Nothing
            }
        });
    }

    /**
     * Requests pages of 20, passing the purchase-state transformer and the tag listener so tabs
     * are rebuilt with each load.
     */
    @Override
    public void loadPage(int page, MainThreadListCallback callback) {
        StoreLoader.loadBackgrounds(page, 20, callback,
                new ResourceLoadCallback(this), new TagListener(this));
    }

    /**
     * Returns what the background manager already holds, that is the downloaded backgrounds rather
     * than the store list.
     */
    @Override
    public List<BackgroundResourcesInfo> getItems() {
        BackgroundResourcesManager manager = BackgroundResourcesManager.getInstance();
        return manager.getResourceList();
    }

    @Override
    public boolean isDownloaded(BackgroundResourcesInfo info) {
        BackgroundResourcesManager manager = BackgroundResourcesManager.getInstance();
        return manager.containsResource(info);
    }

    @Override
    public void onItemSelected(BackgroundResourcesInfo info, String packageName) {
        super.onItemSelected(info, packageName);
    }

    @Override
    public void onItemsLoaded(List<BackgroundResourcesInfo> loadData, boolean append) {
        AppLog.verbose("loadSuccess");

        if (isUnavailable()) {
            return;
        }

        List<BackgroundResourcesInfo> newData = new ArrayList<>();

        for (BackgroundResourcesInfo info : loadData) {
            newData.add(info);
        }

        // Index the loaded resources by id so tabs can look them up by package
        SparseArray<BackgroundResourcesInfo> infos = new SparseArray<>();
        for (BackgroundResourcesInfo info : newData) {
            infos.put(info.id.hashCode(), info);
        }

        if (adapter != null) {
            ((BackgroundAdapter) adapter).setInfos(infos);
        }

        super.onItemsLoaded(filterByTag(newData), append);
    }

    /**
     * With no tabs the list passes through unchanged. With tabs, it is rebuilt in the selected
     * tag's package order, or kept whole when the tag, its packages or the index are missing, and
     * the tag bar is made visible.
     */
    private List<BackgroundResourcesInfo> filterByTag(List<BackgroundResourcesInfo> loadData) {
        List<BackgroundResourcesInfo> data = loadData;
        if (tabLayout != null && tabLayout.getTabCount() > 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
            BackgroundTagInfo tagInfo = (BackgroundTagInfo) tab.getTag();
            SparseArray<BackgroundResourcesInfo> infos = ((BackgroundAdapter) adapter).getInfos();
            data = new ArrayList<>();

            if (tagInfo != null && infos != null
                    && tagInfo.packages != null && tagInfo.packages.size() > 0) {
                for (String pack : tagInfo.packages) {
                    BackgroundResourcesInfo info = infos.get(pack.hashCode());
                    if (info != null) {
                        data.add(info);
                    }
                }
            } else {
                data = loadData;
            }

            tagContainer.setVisibility(View.VISIBLE);
        }
        return data;
    }

    @Override
    public void showPreview(BackgroundResourcesInfo info) {
        openPreview(info);
    }

    @Override
    public void onItemClick(BackgroundResourcesInfo info) {
        openPreview(info);
    }

    /**
     * A null result is ignored; otherwise the package is saved as the selection and the store
     * closes through selectAndFinish.
     */
    @Override
    public void onDownloadFinished(BackgroundResourcesInfo info) {
        if (info == null) {
            return;
        }

        AppConfig.saveSelectedPackage(info.packageName);
        selectAndFinish(false, 3);

    }

    @Override
    protected void openPreview(BackgroundResourcesInfo info) {
        // Checks run in order: fragment available, item previewable, network up. Each failure
        // stops here, showing the tip toast or the network dialog instead.
        if (isUnavailable()) {
            return;
        }

        if (info == null || !info.isPreviewAvailable()) {
            String tip = getTipText(getContext());
            if (tip != null) {
                ToastUtils.show(TheApplication.getApplication(), tip);
            }
            return;
        }


        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            NetworkUtils.showNetworkDialogWithClick(getContext(), null);
            return;
        }
        BackgroundTagInfo tagInfo = null;
        // The selected tab is bounds-checked and null-checked because tabs may not be built yet;
        // with no tag the dialog gets the literal "999".
        if (
                (tabLayout.getSelectedTabPosition() >= 0 &&
                        tabLayout.getSelectedTabPosition() < tabLayout.getTabCount()
                        && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null
                        && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag() != null)) {
            tagInfo = (BackgroundTagInfo) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        }

        // Any nonzero premium status counts as premium; no activity counts as not premium.
        boolean isPremiumUser = storeActivity != null && storeActivity.getPremiumStatus() != 0;


        DetailPreviewDlgFragment fragment = DetailPreviewDlgFragment.newInstanceWithTag(info, fromType, 3,
                adapter, rewardedAdLoader, new BaseDetailDialog.SelectListener() {
                    @Override
                    public void onDownloaded(BaseResourcesInfo info, String path) {
                        // A null path means no file was stored, so nothing is recorded.
                        if (path == null) {
                            return;
                        }
                        // Recorded in the background manager, which the editor's background panel reads.
                        info.archieveState = 2;
                        info.archivesPath = path;
                        BackgroundResourcesManager.getInstance().addResource(info);
                        // Called after addResource so the background is already in the manager
                        // when selection runs.
                        StoreBackgroundFragment.this.onItemSelected((BackgroundResourcesInfo) info, path);
                    }

                    @Override
                    public void onUse(BaseResourcesInfo info) {
                        // Other resource types are ignored; a background is saved as the selection
                        // and the store closes the same way as in onDownloadFinished.
                        if (info instanceof BackgroundResourcesInfo) {
                            AppConfig.saveSelectedPackage(info.packageName);
                            selectAndFinish(false, 3);
                        }

                    }


                }, tagInfo != null ? String.valueOf(tagInfo.id) : "999"
                , isPremiumUser);

        DialogUtils.show(getChildFragmentManager(), fragment, DetailPreviewDlgFragment.TAG);
    }

    /**
     * Does nothing without a tab bar. Null or empty tags clear the tabs and hide the tag bar.
     */
    private void updateTabs(List<BackgroundTagInfo> tags) {
        if (tabLayout == null)
            return;

        if (tags != null && tags.size() > 0) {
            // The tab to reselect is the first tag containing pendingTag, else the currently
            // selected tab's tag, else a new default tag from createNewTagInfo.
            BackgroundTagInfo existTagInfo = BackgroundTagInfo.createNewTagInfo();
            if (pendingTag != null) {
                for (BackgroundTagInfo tagInfo : tags) {
                    if (tagInfo != null && tagInfo.packages != null
                            && tagInfo.packages.contains(pendingTag)) {
                        existTagInfo = tagInfo;
                        break;
                    }
                }
            } else {
                int selectedTab = tabLayout.getSelectedTabPosition();
                if (selectedTab >= 0 && selectedTab < tabLayout.getTabCount()) {
                    existTagInfo = (BackgroundTagInfo) tabLayout.getTabAt(selectedTab).getTag();
                }
            }
            // Tabs are rebuilt from scratch; null tags are skipped and each tab keeps its tag info
            // for filtering.
            tabLayout.removeAllTabs();
            for (BackgroundTagInfo info : tags) {
                if (info == null) {
                    continue;
                }

                TabLayout.Tab newTab = tabLayout.newTab();
                newTab.setText(info.name.toUpperCase());
                newTab.setTag(info);
                tabLayout.addTab(newTab);
                // Matching is by name, ignoring case, so the earlier choice survives a rebuild
                // even when the tag objects are new.
                if (existTagInfo.name.equalsIgnoreCase(info.name)) {
                    newTab.select();
                }
            }

            // Treats the first child of the tab bar as the strip holding the tab views and gives
            // each one 4 dp of margin on both sides.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                if (tab != null) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                    int pw = DensityUtils.dpToPx(storeActivity, 4.0F);
                    p.setMargins(pw, 0, pw, 0);
                    tab.requestLayout();
                }
            }

            tagContainer.setVisibility(View.VISIBLE);

            // An explicit selectedTag, for fromType 3, 24 or 5 only, overrides the name-based
            // selection and schedules the scroll to that tab.
            if (!TextUtils.isEmpty(selectedTag)
                    && (fromType == 3
                    || fromType == 24
                    || fromType == 5)) {
                tagPosition = findTagPosition(tags);

                tabLayout.getTabAt(tagPosition).select();

                subscribeToEvents();
            }

        } else {
            tabLayout.removeAllTabs();
            tagContainer.setVisibility(View.GONE);
        }
    }

    // Scrolls the tab strip to the selected tag after a short delay
    private void subscribeToEvents() {
        loadDisposable = io.reactivex.Completable.timer(100L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        tabLayout.setScrollPosition(tagPosition, 0, true);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        CrashlyticsUtils.logException(throwable);
                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadDisposable != null) {
            // Disposing cancels a scroll that has not fired yet; the field is cleared so a second
            // destroy does nothing.
            loadDisposable.dispose();
            loadDisposable = null;
        }
    }

    /**
     * Parses selectedTag as a tag id and returns the index of the first tag with that id. Returns
     * 0 when nothing matches or the text is not a number, e.g. selectedTag "12" with ids 7, 12, 30
     * gives 1, while "abc" gives 0.
     */
    private int findTagPosition(List<BackgroundTagInfo> tags) {
        int position = 0;
        try {
            int tagId = Integer.valueOf(selectedTag);
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i).id == tagId) {
                    position = i;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            AppLog.debug("StoreBackgroundFragment setPosition NumberFormatException ");
        }
        return position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof ParentActivity) {
            // Only a ParentActivity host supplies the rewarded ad loader; otherwise the field
            // stays null.
            rewardedAdLoader = ((ParentActivity) getActivity()).getRewardedAdLoader("YOUR_TOPON_PLACEMENT_ID");
        }
    }
}
