/*
 * Shows store stickers in a list filtered by tag tabs, opens a detail dialog for a tapped sticker,
 * and reacts to download, use and delete results. loadPage asks StoreLoader for stickers and
 * passes two helpers that hold this fragment weakly: a filter that applies purchase state and a
 * tag callback that rebuilds the tabs on the main thread. onItemsLoaded builds a SparseArray keyed
 * by package-name hash and stores it in the DetailItemAdapter. Both the tab filter and the
 * tab-selected listener read that array back from the adapter, so it must be stored before either
 * runs. The delegating overrides cast each Object or BaseResourcesInfo to StickerInfo, so any
 * other type fails with ClassCastException.
 */
package com.bravonex.app.store.ui;

import android.content.Context;
import android.content.Intent;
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
import com.bravonex.app.release.StickerGifItem;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerTagInfo;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.store.MainThreadListCallback;
import com.bravonex.app.store.StoreLoader;
import com.bravonex.app.store.events.StoreItemEvent;
import com.bravonex.app.store.ui.adapter.BaseStoreAdapter;
import com.bravonex.app.store.ui.adapter.DetailItemAdapter;
import com.bravonex.baselib.bus.DisposableManager;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.RuntimeCheck;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.resources.ResourceTransformer;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.AppPrefUtils;
import com.bravonex.baselib.util.CrashlyticsUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sticker page of the store, built on StoreBaseFragment, whose adapter, tabLayout, tagContainer,
 * recyclerView and presenter it uses.
 */
public class StoreStickerFragment extends StoreBaseFragment {

    /**
     * Index of the tab matching selectedTag. It is set in updateTabs and read later by the delayed
     * scroll in scrollToPendingTag.
     */
    private int tabPosition;
    /**
     * Bus subscription made in onCreate and disposed in onDestroy.
     */
    private Disposable eventSubscription2;
    /**
     * Timer started by scrollToPendingTag. It is disposed in onDestroy so the delayed tab scroll
     * does not run after the fragment is destroyed.
     */
    private Disposable scrollDisposable;
    /**
     * Set in onCreate only when the host activity is a ParentActivity; otherwise it stays null,
     * and null is what the detail dialog receives.
     */
    private ToponRewardedAdLoader rewardedAdLoader;
    @Override
    public CharSequence getTitle(Context context, boolean available) {
        // The flag is passed through, but buildTitle ignores it, so the title is always the
        // sticker string.
        return buildTitle(context, available);
    }

    @Override
    protected void onItemClick(BaseResourcesInfo info) {
        showDetailPreview((StickerInfo)info);
    }

    @Override
    public void onResourceDownloaded(BaseResourcesInfo info, String path) {
        onStickerDownloaded((StickerInfo)info,path);
    }

    @Override
    public void onDownloadFinished(Object item, String zipPath) {
        onStickerDownloaded((StickerInfo)item,zipPath);
    }

    @Override
    public boolean isItemDownloaded(Object item) {
        return isDownloaded((StickerInfo)item);
    }

    @Override
    public void onItemUpdated(Object item) {
        // An updated item refreshes the list and reopens the detail preview, the same path as
        // onItemChanged.
        onStickerClicked((StickerInfo)item);
    }

    @Override
    public void onItemRemoved(Object item) {
        // Removal selects the pack and closes the store through onStickerDeleted.
        onStickerDeleted((StickerInfo)item);
    }

    @Override
    public void onItemChanged(Object item) {
        onStickerSelected((StickerInfo)item);
    }

    /**
     * Casts the loaded items to StickerInfo and starts downloads for any pack the launching intent
     * asks for. It then rebuilds the package-hash lookup in the adapter and hands only the current
     * tab's stickers to the base class.
     */
    @Override
    public void onItemsLoaded(List items, boolean isSuccess) {
        AppLog.verbose("loadSuccess");
        // Returns before getActivity() is touched when the fragment is unavailable.
        if(isUnavailable()){
            return;
        }


        List<StickerInfo> infos = new ArrayList<>();
        for (Object item : items){
            infos.add((StickerInfo) item);
        }
        // When the intent carries this extra, every loaded sticker with that package name that is
        // not already present is downloaded to its store path. Without the extra, nothing is
        // downloaded.
        String packageName = getActivity().getIntent().getStringExtra(
                "com.roidapp.photogrid.store.extra.DOWNLOAD_STICKERPACK");
        if (packageName != null) {
            for (StickerInfo info : infos) {
                if (packageName.equals(info.packageName) && !containsResource(info)) {
                    this.presenter.download(info, getStickerPath(info), this.getActivity());
                }
            }
        }

        SparseArray<StickerInfo> stickerArray = new SparseArray<>();
        for (StickerInfo info : infos) {
            // Stickers are keyed by the hash of their package name, which is how the tab filters
            // and the tab listener look them up. Two keys with the same hash overwrite each other,
            // and the last one put wins.
            stickerArray.put(info.packageName.hashCode(), info);
        }
        // The array has to be in the adapter before filterByCurrentTag runs, because the filter
        // reads it back from there.
        if(adapter != null)
        ((DetailItemAdapter)adapter).setStickerArray(stickerArray);


        // The base class gets the tag-filtered list rather than all of infos, so the list shows
        // only the selected tab's stickers.
        super.onItemsLoaded(filterByCurrentTag(infos), isSuccess);
        subscribeToEvents();

    }

    /**
     * With no tabs, the list is returned unchanged. With tabs, each package name in the selected
     * tab's StickerTagInfo is looked up by hash in the adapter's array, and names with no loaded
     * sticker are skipped. The result keeps the tag's order. Example: tag packages [a, b, c] with
     * only a and c loaded gives [a, c]. A selected tab with no tag gives an empty list.
     */
    private List<StickerInfo> filterByCurrentTag(List<StickerInfo> infos) {
        List<StickerInfo> filtedInfos = infos;
        if (tabLayout != null && tabLayout.getTabCount() > 0) {
            StickerTagInfo tagInfo = (StickerTagInfo) this.tabLayout.getTabAt(this.tabLayout.getSelectedTabPosition()).getTag();
            SparseArray<StickerInfo> stickerArray =((DetailItemAdapter)adapter).getStickerArray();
            List<StickerInfo> filtedList  = new ArrayList<>();
            if (tagInfo != null && stickerArray != null) {
                for (String packageName : tagInfo.packages) {
                    StickerInfo info = stickerArray.get(packageName.hashCode());
                    if (info != null) {
                        filtedList.add(info);
                    }
                }
            }
            // The tag bar is shown whenever at least one tab exists.
            tagContainer.setVisibility(View.VISIBLE);
            filtedInfos = filtedList;
        }
        return filtedInfos;
    }

    /**
     * The base class records the download first. Then, if the fragment is still available, a
     * broadcast goes out carrying the package name (empty for null info) and the current process
     * name as extras.
     */
    public void onStickerDownloaded(StickerInfo info, String path) {
        super.onResourceDownloaded(info,path);
        if(isUnavailable()){
            return;
        }
        Intent intent = new Intent("ACTION_STICKER_DOWNLOADED");
        intent.putExtra("ACTION_STICKER_DOWNLOADED", info != null ? info.packageName : "");
        intent.putExtra("EXTRA_PROC_NAME", RuntimeCheck.getProcessName());
        getContext().sendBroadcast(intent);
    }

    /**
     * Ignores the flag and returns the store_sticker string.
     */
    public String buildTitle(Context context, boolean pageBefore){
        return context.getString(R.string.store_sticker);
    }

    @Override
    public String getDescription(Context context){
        return context.getString(R.string.store_get_more_sticker);
    }

    @Override
    public String getSubtitle(Context context){
        return context.getString(R.string.store_no_more_sticker);
    }

    @Override
    public void loadPage(int page, MainThreadListCallback mainThreadListCallback) {
        StoreLoader.loadStickers(mainThreadListCallback, new WeakTagListCallback(this),
                new WeakStickerFilter(this));
    }

    /**
     * Runs on the loaded sticker list. It collects product ids for the items, and if there are any
     * and the fragment is still reachable, it returns the list with purchase state applied from
     * queryFilterInfo. A null or empty list, a null id list or a cleared reference all return the
     * list unchanged.
     */
    static class WeakStickerFilter implements ResourceTransformer<List<StickerInfo>> {
        private WeakReference<StoreStickerFragment> fragmentRef;

        public WeakStickerFilter(StoreStickerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<StickerInfo> transform(List<StickerInfo> from) {
            if (from != null && from.size() != 0) {
                List<String> productIds = ResourceLockUtils.collectProductIds(from);
                if (productIds == null) {
                    return from;
                } else {
                    if (fragmentRef.get() != null) {
                        return ResourceLockUtils.applyIapState(
                                fragmentRef.get().queryFilterInfo(productIds, (List) null), null, from);
                    } else {
                        return from;
                    }
                }
            }
            return from;
        }
    }

    /**
     * Receives tag lists from the loader and forwards them to updateTabs while the fragment is
     * still reachable.
     */
    static class WeakTagListCallback implements TagListCallback{
        private WeakReference<StoreStickerFragment> fragmentRef;

        public WeakTagListCallback(StoreStickerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onTagsLoaded(List<StickerTagInfo> tags) {
            // Tabs are rebuilt on the main thread.
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    // If the fragment has already been collected, the tags are dropped.
                    if (fragmentRef.get() != null) {
                        fragmentRef.get().updateTabs(tags);
                    }

                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    /**
     * Rebuilds every tab from tags and tries to keep the selection. If pendingTag is set, the
     * first tag whose packages contain it is chosen; otherwise the currently selected tab's tag is
     * kept. If neither finds a tag, a fresh tag from createNewTagInfo is used, and a tab is
     * selected only when a loaded tag has the same name, ignoring case. Null or empty tags clear
     * the tabs and hide the bar.
     */
    private void updateTabs(List<StickerTagInfo> tags) {
        if (tabLayout == null) {
            return;
        }
        if (tags != null && tags.size() > 0) {
            StickerTagInfo currentTag = StickerTagInfo.createNewTagInfo();
            if (this.pendingTag != null) {
                for (StickerTagInfo item : tags) {
                    if (item.packages.contains(this.pendingTag)) {
                        currentTag = item;
                        break;
                    }
                }
            } else {
                // The old selection is read here, before removeAllTabs discards it.
                int currentTabPos = tabLayout.getSelectedTabPosition();
                if (currentTabPos >= 0 && currentTabPos < tabLayout.getTabCount()) {
                    currentTag = (StickerTagInfo)(tabLayout.getTabAt
                            (currentTabPos)).getTag();
                }

            }
            // Tabs are removed only after the previous selection has been captured into
            // currentTag.
            tabLayout.removeAllTabs();
            for (StickerTagInfo item : tags) {
                if (item == null) {
                    continue;
                }
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(item.name.toUpperCase());
                tab.setTag(item);
                tabLayout.addTab(tab);
                // Tabs are matched by name, so a tag taken from the previous tabs still finds its
                // counterpart in the new list.
                if (currentTag.name.equalsIgnoreCase(item.name)) {
                    tab.select();
                }
            }
            // Each tab view is a child of the TabLayout's first child. Every tab gets 4dp left and
            // right margins, converted to pixels for the activity's density, and is then re-laid
            // out.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View tabView = ((ViewGroup) tabLayout.getChildAt(0))
                        .getChildAt(i);
                if (tabView != null) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView
                            .getLayoutParams();
                    int margin = DensityUtils.dpToPx(this.storeActivity, 4.0F);
                    p.setMargins(margin, 0, margin, 0);
                    tabView.requestLayout();
                }
            }
            tagContainer.setVisibility(View.VISIBLE);
            // A non-empty selectedTag overrides the name-based choice, but only when fromType is
            // 3, 5, 24 or 25. In that case the tab with that id is selected and scrolled into
            // view.
            if (!TextUtils.isEmpty(this.selectedTag)) {
                if ((this.fromType == 3) || (this.fromType == 5) ||
                        (this.fromType == 24) || (this.fromType == 25)) {
                    // findTagPosition returns 0 when the id is missing or not a number, so the
                    // first tab is chosen.
                    tabPosition = findTagPosition(tags);
                    (this.tabLayout.getTabAt(this.tabPosition)).select();
                    scrollToPendingTag();
                }
            }
        } else {
            tabLayout.removeAllTabs();
            tagContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Waits 100 ms and then scrolls the tab strip to tabPosition; errors are logged to
     * Crashlytics. Completable.timer emits on a background scheduler, so observeOn moves the
     * action to the main thread before setScrollPosition touches the views.
     */
    private void scrollToPendingTag() {
        scrollDisposable = Completable.timer(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action() {
                            @Override
                            public void run() throws Exception {
                                tabLayout.setScrollPosition(tabPosition, 0, true);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                CrashlyticsUtils.logException(throwable);
                            }
                        });
    }

    @Override
    public int getType() {
        // Returns the sticker store icon's drawable id as the type.
        return R.drawable.ic_store_sticker;
    }

    @Override
    public int getCount() {
        return 0;
    }

    public void subscribeToEvents() {

    }

    /**
     * The download location comes from ResourceInfoHelper, and the cast requires the StickerInfo
     * to be a ResourceRepository.
     */
    public String getStickerPath(StickerInfo sticker) {
        return ResourceInfoHelper.getDownloadPath((ResourceRepository) sticker);
    }

    @Override
    public List<StickerInfo> getItems(){
        // Items come from the shared StickerResourceManager instance, not from the adapter.
        return StickerResourceManager.getInstance().getResourceList();
    }

    public boolean isDownloaded(StickerInfo stickerInfo) {
        return StickerResourceManager.getInstance().addStickerResource(stickerInfo);
    }

    /**
     * Takes the rewarded ad loader from the host when it is a ParentActivity and starts the bus
     * subscription once per fragment instance. Both live until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if(getActivity() instanceof ParentActivity){
            rewardedAdLoader = ((ParentActivity)getActivity()).getRewardedAdLoader("YOUR_TOPON_PLACEMENT_ID");
        }

        subscribeToEvents2();
    }

    @Override
    protected BaseStoreAdapter createAdapter() {
        // Must be a DetailItemAdapter, because the rest of this class casts adapter to it to store
        // and read the sticker array.
        return new DetailItemAdapter(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on resume, so rows pick up state that changed while the fragment was
        // paused.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Adds a listener that refills the list from the selected tab's packages, using the same hash
     * lookup as filterByCurrentTag but replacing the adapter contents directly. Nothing happens
     * without a tabLayout or when the fragment is unavailable.
     */
    @Override
    protected void startTiming() {
        if (tabLayout != null && !this.isUnavailable()) {
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab == null || adapter == null) {
                        return;
                    }
                    StickerTagInfo tagInfo = (StickerTagInfo) tab.getTag();
                    SparseArray<StickerInfo> stickerArray = ((DetailItemAdapter)adapter).getStickerArray();
                    List<StickerInfo> filteredList = new ArrayList<>();
                    if (tagInfo != null && stickerArray != null) {
                        for (String name : tagInfo.packages) {
                            StickerInfo info = stickerArray.get(name.hashCode());
                            if (info != null) {
                                filteredList.add(info);
                            }
                        }
                        // The tag id becomes the source tag before the list is swapped.
                        StoreStickerFragment.this.setSourceTag(String.valueOf(tagInfo.id));
                        // Auto-notify is switched off around clear and addItems, and one
                        // notifyDataSetChanged is issued before it is switched back on.
                        adapter.setAutoNotify(false);
                        adapter.clear();
                        adapter.addItems(filteredList);
                        adapter.notifyDataSetChanged();
                        adapter.setAutoNotify(true);
                        // The new tab's list starts at the top.
                        recyclerView.scrollToPosition(0);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    public void onStickerSelected(StickerInfo stickerInfo){
        refreshSticker(stickerInfo);
    }

    public void onStickerClicked(StickerInfo stickerInfo){
        refreshSticker(stickerInfo);
    }

    /**
     * Redraws the list when an adapter exists, then reopens the detail preview for the sticker.
     */
    private void refreshSticker(StickerInfo stickerInfo){
        if(adapter !=null){
            adapter.notifyDataSetChanged();
        }
        showDetailPreview(stickerInfo);
    }

    /**
     * Null is ignored. Otherwise the pack is saved as the selected sticker package and
     * selectAndFinish(false, 0) is called, the same as onUse in the detail dialog.
     */
    public void onStickerDeleted(StickerInfo stickerInfo){
        if(stickerInfo==null)return;
        AppConfig.setSelectedStickerPackage(stickerInfo.packageName);
        this.selectAndFinish(false,0);
    }

    /**
     * Opens the detail dialog only when three checks pass: the fragment is available, the network
     * is up (otherwise a network dialog is shown instead) and the sticker is in the adapter's
     * current list.
     */
    protected void showDetailPreview(final StickerInfo stickerInfo){
        if(this.isUnavailable()){
            return;
        }
        if(!NetworkUtils.isNetworkAvailable(getContext())){
            NetworkUtils.showNetworkDialogWithClick(getContext(), null);
            return;
        }
        if(!this.isInList(stickerInfo)){
            return;
        }

        // tagInfo stays null unless the selected position is in range and its tab carries a tag.
        // When it is null, the dialog receives the source tag "999".
        final StickerTagInfo tagInfo;
        if(tabLayout.getSelectedTabPosition()>=0 &&
                tabLayout.getSelectedTabPosition()<tabLayout.getTabCount()&&
                this.tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null &&
                this.tabLayout.getTabAt(tabLayout.getSelectedTabPosition())
                        .getTag() != null){
            tagInfo = (StickerTagInfo)(this.tabLayout
                    .getTabAt(tabLayout.getSelectedTabPosition())).getTag();
        }else{
            tagInfo=null;
        }
        // The dialog's remove-ads option follows the activity's remove-ads mode: any non-zero mode
        // turns it on, and a missing activity turns it off.
        boolean showRemoveAdsInDetailDialog = this.storeActivity != null &&
                this.storeActivity.getRemoveAdsMode()!=0;

        DetailPreviewDlgFragment fragment = DetailPreviewDlgFragment.newInstanceWithTag(stickerInfo,
                this.fromType,1, adapter,rewardedAdLoader,
                new BaseDetailDialog.SelectListener<StickerInfo>(){
                    @Override
                    public void onDownloaded(StickerInfo stickerInfo, String path) {
                        if(stickerInfo == null)return;
                        StickerResourceManager.markDownloaded(stickerInfo,path);
                        StoreStickerFragment.this.isDownloaded(stickerInfo);
                        if(BaseResourcesInfo.isFreeMaterial(stickerInfo)){
                            stickerInfo.setLockState(4);
                        }else {
                            stickerInfo.setLockState(5);
                        }
                       if(adapter !=null){
                           adapter.notifyDataSetChanged();
                       }
                        if(stickerInfo.isNewResource()){
                            loadStickerPackages();
                        }
                    }

                    @Override
                    public void onUse(StickerInfo stickerInfo) {
                        if(stickerInfo==null)return;
                        AppConfig.setSelectedStickerPackage(stickerInfo.packageName);
                        StoreStickerFragment.this.selectAndFinish(false, 0);
                    }
                },
                tagInfo!=null?String.valueOf(tagInfo.id):"999", showRemoveAdsInDetailDialog);
        DialogUtils.showDialogFragment(this.getChildFragmentManager(),
                fragment, DetailPreviewDlgFragment.TAG);
    }

    /**
     * True only for a non-null sticker that the adapter's current list contains, compared with
     * equals.
     */
    private boolean isInList(StickerInfo info){
        return (info != null && adapter != null &&
                adapter.getItems().size() > 0&&
                adapter.getItems().indexOf(info) != -1);
    }

    /**
     * Parses selectedTag as an int and returns the index of the first tag with that id. A
     * non-numeric value is logged and gives 0, and so does an id that no tag has. Example:
     * selectedTag "12" with tag ids [5, 12, 30] gives 1.
     */
    private int findTagPosition(List<StickerTagInfo> tagInfoList) {
        int result = 0;
        try {
            int id = Integer.valueOf(this.selectedTag);
            for (int i = 0;i < tagInfoList.size();i++) {
                if (tagInfoList.get(i).id == id) {
                    result = i;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            AppLog.debug("StoreStickerFragment setPosition NumberFormatException ");
        }
        return result;
    }

    // Keeps a subscription to store item events; the events need no handling here.
    private void subscribeToEvents2() {
        eventSubscription2 = RxBus.getInstance().observe(StoreItemEvent.class)
                .subscribe(new Consumer<StoreItemEvent>() {
                    @Override
                    public void accept(StoreItemEvent storeFilterEvent) throws Exception {
                        this.a(storeFilterEvent);

                    }
                    public void a(StoreItemEvent storeFilterEvent){
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        this.a(throwable);
                    }
                    public void a(Throwable throwable){
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                    }
                });
    }


    /**
     * Hands the bus subscription to DisposableManager and disposes it, then cancels any pending
     * tab scroll. Both fields are set to null, so a second call does nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eventSubscription2 != null) {
            DisposableManager.add(eventSubscription2);
            eventSubscription2.dispose();
            eventSubscription2 = null;
        }
        if (scrollDisposable != null) {
            scrollDisposable.dispose();
            scrollDisposable = null;
        }
    }

    @Override
    protected int getStoreType() {
        return 1;
    }

    @Override
    protected boolean hasSearch() {
        // Search is offered when either the sticker search preference is on or StickerGifItem
        // reports high quality.
        return (AppPrefUtils.isStickerSearchEnabled() || StickerGifItem.Companion.isHighQuality());
    }

    /**
     * Fetches sticker resources through StickerResourceManager with the fixed arguments 3, 0, 100
     * and true, and hands the result to StickerLoadCallback.
     */
    private void loadStickerPackages() {
        StickerResourceManager.getInstance().fetchResources(
                3, 0, 100, true,
                StickerList.class, new StickerLoadCallback());
    }

    /**
     * Only success has an effect: the fetched list is passed to StickerUtils.selectLockedStickers,
     * while errors and completion are ignored.
     */
    static class StickerLoadCallback implements ResourceCallback2<StickerList> {
        @Override
        public void onSuccess(StickerList stickerList) {
            StickerUtils.selectLockedStickers(stickerList);
        }

        @Override
        public void onError(int errorCode, Exception e) {
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Implemented by WeakTagListCallback so the loader can hand back tag lists for updateTabs.
     */
    public interface TagListCallback {
        void onTagsLoaded(List<StickerTagInfo> tagInfoList);
    }
}
