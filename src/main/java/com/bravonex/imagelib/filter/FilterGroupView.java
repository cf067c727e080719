/*
 * Shows the filter groups as a horizontal strip and decides what a tap on a group does. At
 * construction it takes the catalog's groups, puts a silhouette group in front (plus a sky group
 * in oversea builds), registers the array with FilterGroupManager and shows it through
 * FilterGroupPremiumAdapter. A tap opens the store, offers an install for unsupported cloud
 * groups, shows the detail dialog for locked or missing cloud groups, downloads purchased ones, or
 * else passes the group to the action listener. selectFilter keeps the highlighted row in step
 * with the adapter's selected group and filter, and callers reach it through selectListener.
 */
package com.bravonex.imagelib.filter;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabManager.PremiumPayInfo;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.common.InstallHelper;
import com.bravonex.baselib.support.DownloadHelper;
import com.bravonex.baselib.gridlog.LockStateCode;
import com.bravonex.baselib.hlistview.AdapterView;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.baselib.network.DownloadTask.DownloadListener;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.release.ImageConfig;
import com.bravonex.baselib.resources.ResourceInfoHolder;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.common.FileStorage;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterGroupView extends HListView implements AdapterView.OnItemClickListener {
    private FilterCatalog filterProvider = new FilterCatalog();
    private FilterGroupInfo[] groups = null;
    private List<FilterGroupInfo> groupList = null;
    private final FilterActionListener actionListener;
    /**
     * Forwards to selectFilter. It is handed out by getFilterSelectListener, so a choice made in
     * another view also moves the highlight here.
     */
    private final FilterSelectListener selectListener = new FilterSelectListener() {
        @Override
        public void onFilterSelected(FilterGroupInfo group, IFilterInfo filter) {
            selectFilter(group, filter);
        }
    };
    DialogFragment detailDialog = null;
    private com.bravonex.app.iab.IabPurchaseState purchaseStore;
    /**
     * Group id to a flag that is true while a download started from onItemClick is pending. It
     * blocks repeat downloads on further taps and is cleared in onDownloaded or on other tap
     * paths.
     */
    private Map<String, Boolean> purchasedGroups;
    private FragmentActivity activity;

    public FilterGroupView(FragmentActivity activity, FilterActionListener lis) {
        super(activity);
        this.activity = activity;
        this.actionListener = lis;
        initView();
        purchasedGroups = new HashMap<>();
    }

    private void initView() {
        setOnItemClickListener(FilterGroupView.this);
        setSelector(R.drawable.transparent);
        groups = filterProvider.groupArray;
        final ArrayList<FilterGroupInfo> list = buildGroupList();
        final FilterGroupInfo[] gs = list.toArray(new FilterGroupInfo[0]);
        // The manager gets the same groups in the same order as the adapter.
        FilterGroupManager.getInstance().setGroups(gs);
        FilterGroupPremiumAdapter adapter = new FilterGroupPremiumAdapter(list, getContext());
        setAdapter(adapter);
    }

    /**
     * Oversea builds get silhouette (id 24) at index 0 and sky (id 23) at index 1, ahead of the
     * catalog groups. Other builds get only silhouette at index 0.
     */
    private ArrayList<FilterGroupInfo> buildGroupList() {
        ArrayList<FilterGroupInfo> result = filterProvider.getGroupList();
        final boolean isOversea = FileStorage.isOverseaVersion();
        if (isOversea) {
            result.add(0, new FilterGroupInfo(R.string.filter_silhouette_name,
                    R.drawable.thumb_silhouette,
                    R.color.silhouette_filter_color,
                    FilterCatalog.createSilhouetteFilters(),
                    24));

            result.add(1, new FilterGroupInfo(R.string.filter_sky_name,
                    R.drawable.thumb_sky_filter,
                    R.color.sky_filter_color,
                    FilterCatalog.createSkyFilters(),
                    23));
        } else {
            result.add(0, new FilterGroupInfo(R.string.filter_silhouette_name,
                    R.drawable.thumb_silhouette,
                    R.color.silhouette_filter_color,
                    FilterCatalog.createSilhouetteFilters(),
                    24));
        }

        return result;
    }


    /**
     * Returns early when both the group and the filter are the same instances as the current
     * selection. Rows are found by a tag equal to the group's index in the adapter. The old row is
     * cleared before the new selection is stored, and if the new row is not on screen the
     * selection is still recorded but no row is painted.
     */
    public void selectFilter(FilterGroupInfo group, IFilterInfo filter) {
        FilterGroupPremiumAdapter adapter = (FilterGroupPremiumAdapter) getAdapter();
        if (adapter == null) {
            return;
        }

        FilterGroupInfo curGroup = adapter.getSelectedGroup();
        IFilterInfo curFilter = adapter.getSelectedFilter();
        if (group == curGroup && filter == curFilter) {
            return;
        }

        curGroup = adapter.getSelectedGroup();
        if (curGroup != null) {
            final View preView = findViewWithTag(adapter.indexOfGroup(curGroup));
            if (preView != null) {
                preView.setBackgroundResource(R.drawable.transparent);
            }
        }
        adapter.setSelectedGroup(group);
        adapter.setSelectedFilter(filter);

        View currentView = findViewWithTag(adapter.indexOfGroup(group));
        if (currentView == null) {
            return;
        }

        currentView.setBackgroundColor(getResources().getColor(R.color.blue));
    }

    public FilterSelectListener getFilterSelectListener() {
        return selectListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        final FilterGroupInfo data = (FilterGroupInfo) parent.getItemAtPosition(position);
        FileStorage.log("ImageFilterBaseView/onItemClick/position:" + String.valueOf(position));
        // Nothing happens when the item is null or no action listener was given.
        if (data != null && this.actionListener != null) {
            if (data.isStoreEntry()) {
                this.actionListener.onStoreEntryAction(2);
            } else {
                if (data.isCloudData()) {
                    // Cloud groups this build cannot use only get an install prompt and are never
                    // selected.
                    if (!data.isSupport()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle(R.string.tip);
                        dialog.setMessage(R.string.roidapp_imagelib_filter_not_suppert_message);
                        dialog.setNegativeButton(R.string.base_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setPositiveButton(R.string.base_install, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                InstallHelper.install();
                            }
                        });
                        dialog.show();
                        return;
                    }
                    final PremiumPayInfo info = IabManager.getInstance().getPremiumPayInfo();
                    boolean downloaded = FilterGroupManager.getInstance().containsResource(data);
                    boolean accessible = ResourceLockUtils.isAccessible(data, purchaseStore, info);

                    // Opens the detail dialog for a locked in-app resource while the store
                    // is ready. The exception is an oversea paid resource, which falls through to
                    // the download path below.
                    if (ResourceLockUtils.isIapResource(data)
                            && !(FileStorage.isOverseaVersion() && ResourceLockUtils.isPaidResource(data))
                            && !accessible
                            && info.isReady()) {

                        showDetailDialog(data);
                        return;
                    }

                    // A missing group that is paid, oversea and already bought is downloaded, once
                    // per pending flag. Any other missing group opens the detail dialog. In both
                    // cases the listener is not told.
                    if (!downloaded) {
                        // 需要判断是否PAID，并且已经购买的资源如果没有下载要下载下来
                        // 如果已经购买，但未下载
                        if (FileStorage.isOverseaVersion() && ResourceLockUtils.isPaidResource(data)
                                && purchaseStore != null && purchaseStore.isPurchased(data.product_id)) {
                            if (!isPurchased(data)) {
                                setPurchased(data, true);
                                downloadGroup(data);
                            }
                            return;
                        }
                        setPurchased(data, false);
                        showDetailDialog(data);
                        return;
                    } else {
                        // A downloaded group loads its filter infos from disk before the listener
                        // receives it.
                        setPurchased(data, false);
                        data.setFilterInfoArray(FilterFileUtils.loadInfos(data));
                    }
                } else {
                    // Local groups only clear their new mark, keyed by the id cast to int.
                    FilterUtils.clearNewMark((int) data.getId());
                }
                this.actionListener.onFilterSelected(data, null);
            }
        }
    }

    /**
     * A group with no entry counts as not pending.
     */
    private boolean isPurchased(FilterGroupInfo data) {
        return purchasedGroups.get(data.id) != null ? purchasedGroups.get(data.id) : false;
    }

    private void setPurchased(FilterGroupInfo data, boolean status) {
        purchasedGroups.put(data.id, status);
    }

    public FilterGroupInfo getCurrentGroupInfo() {
        FilterGroupPremiumAdapter adapter = (FilterGroupPremiumAdapter) getAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getSelectedGroup();
    }

    public IFilterInfo getCurrentFilterInfo() {
        FilterGroupPremiumAdapter adapter = (FilterGroupPremiumAdapter) getAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getSelectedFilter();
    }

    /**
     * Replaces the adapter's groups, then for the group whose id matches curGroupInfo and whose
     * files are ready, it reloads infos, restores the highlight and sends a preview. A package
     * name pending in ImageConfig overrides the argument and is cleared, so it is used only once.
     * The group found for that package has its infos loaded and is previewed with no filter.
     */
    public void refreshGroups(FilterGroupList filter, FilterGroupInfo curGroupInfo,
                              IFilterInfo curFilterInfo, FilterPreviewListener filterPreviewListener,
                              String packageName) {
        groupList = filter;
        FilterGroupPremiumAdapter adapter = (FilterGroupPremiumAdapter) getAdapter();
        adapter.setGroups(groupList);
        int size = filter.size();
        for (int i = 0; i < size; i++) {
            FilterGroupInfo entry = filter.get(i);
            if (curGroupInfo != null && curGroupInfo.getId() == entry.getId() && FilterFileUtils.isGroupReady(entry)) {
                entry.setFilterInfoArray(FilterFileUtils.loadInfos(entry));
                selectFilter(entry, curFilterInfo);
                if (filterPreviewListener != null) {
                    filterPreviewListener.onFilterPreview(entry, curFilterInfo);
                }
            }
        }
        if (! ImageConfig.getFilterPackage().isEmpty()) {
            packageName = ImageConfig.getFilterPackage();
            ImageConfig.setFilterPackage("");
        }

        if (!TextUtils.isEmpty(packageName) && findGroupByPackage(packageName) != null) {
            findGroupByPackage(packageName).setFilterInfoArray(FilterFileUtils.loadInfos(findGroupByPackage(packageName)));
            if (filterPreviewListener != null) {
                filterPreviewListener.onFilterPreview(findGroupByPackage(packageName), null);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Case-insensitive match on packageName that returns the first hit, or null when there are no
     * groups or no match.
     */
    private FilterGroupInfo findGroupByPackage(String packageName) {
        if (groupList != null && groupList.size() > 0) {
            for(int i = 0; i < groupList.size(); i++) {
                if (packageName.equalsIgnoreCase(groupList.get(i).packageName)) {
                    return groupList.get(i);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Clears the pending package name read by refreshGroups.
     */
    public void resetReleaseState() {
        FilterGroupPremiumAdapter adapter = (FilterGroupPremiumAdapter) getAdapter();
        ImageConfig.setFilterPackage(null);
    }

    /**
     * With no network only the dialog is shown. On success the new resource is posted on RxBus,
     * and then, on the main thread, the strip is redrawn and the pending flag is cleared. Progress
     * and failure callbacks do nothing.
     */
    private void downloadGroup(final FilterGroupInfo data) {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            NetworkUtils.showNoNetworkDialog(activity);
            return;
        }
        DownloadHelper.download(data, new DownloadListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(String path) {
                RxBus.getInstance().post(new ResourceInfoHolder(data, data.getSavePath()));
                Completable.create(new CompletableOnSubscribe() {
                    @Override
                    public void subscribe(CompletableEmitter emitter) throws Exception {
                        onDownloaded(data, emitter);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe();
            }

            private void onDownloaded(FilterGroupInfo data, CompletableEmitter emitter) throws Exception {
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                setPurchased(data, false);
            }

            @Override
            public void onFailure(int code, Exception e) {

            }
        });
    }

    private void showDetailDialog(FilterGroupInfo info) {
        // The lock state code is computed from the group and passed to the factory. When the
        // factory returns null, no dialog is shown.
        byte lockState = LockStateCode.getLockStateCode(info);
        detailDialog = FilterGroupDialogFactory.createDetailDialog(getContext(), info, lockState);
        if(detailDialog != null)
            activity.getSupportFragmentManager().beginTransaction()
                    .add(detailDialog, "filterGroupDetailDialog").commitAllowingStateLoss();
    }

    /**
     * Dismisses only the dialog last created by showDetailDialog.
     */
    public void dismissDetailDialog() {
        if (detailDialog != null) {
            detailDialog.dismiss();
        }
    }

    /**
     * 设置购买记录
     */
    public void setPurchasedHaspMap(IabPurchaseState billingListener) {
        // Stored for the purchase checks in onItemClick and forwarded to the adapter when it is
        // the premium adapter.
        purchaseStore = billingListener;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof FilterGroupPremiumAdapter) {
            ((FilterGroupPremiumAdapter)adapter).setBillingListener(billingListener);
        }
    }

    /**
     * Called by refreshGroups to preview a restored or package-selected group.
     */
    public interface FilterPreviewListener {
        void onFilterPreview(FilterGroupInfo groupInfo, IFilterInfo curFilterInfo);
    }

    /**
     * Reports a filter choice together with its group.
     */
    public interface FilterSelectListener {
        void onFilterSelected(FilterGroupInfo group, IFilterInfo filter);
    }

    /**
     * Receives group selections and store taps from onItemClick, where store taps always pass 2.
     */
    public interface FilterActionListener {
        void onFilterSelected(FilterGroupInfo mCurrentGroup, IFilterInfo mCurrentFilter);

        void onStoreEntryAction(int clickStore);
    }

}
