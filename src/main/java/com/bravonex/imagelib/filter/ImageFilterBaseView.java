/*
 * Horizontal list of filter groups whose item clicks decide what happens to a group: open the
 * store, warn that the device lacks support, show a detail dialog for unpaid content, start a
 * download, or report the group as selected through ItemActionListener. The list starts from the
 * repository defaults plus a silhouette group, and a sky group for VIP users; loadGroups later
 * replaces it and restores a selection. Selection is kept in the FilterGroupAdapter and shown by
 * recolouring the row found by tag. A per-group map marks groups whose download was started by a
 * click, so repeated taps don't start another.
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

import com.bravonex.app.iab.PurchaseManager;
import com.bravonex.app.iab.PurchasedProducts;
import com.bravonex.baselib.common.InstallHelper;
import com.bravonex.baselib.download.ResourceDownloader;
import com.bravonex.baselib.event.EventDispatcher;
import com.bravonex.baselib.hlistview.AdapterView;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.baselib.network.DownloadTask;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.release.PendingStoreSelection;
import com.bravonex.baselib.resources.ResourceDownloadedEvent;
import com.bravonex.baselib.resources.ResourcePurchaseHelper;
import com.bravonex.baselib.tracking.resource.ResourceTypeResolver;
import com.bravonex.imagelib.ImageLib;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFilterBaseView extends HListView implements AdapterView.OnItemClickListener {
    
    /**
     * Lets other components move the highlight through the FilterSelectListener interface without
     * holding this view's type.
     */
    private final FilterSelectListener selectListener = new FilterSelectListener() {
        @Override
        public void onFilterSelected(FilterGroupInfo ginfo, IFilterInfo fInfo) {
            selectFilter(ginfo, fInfo);
        }
    };
    
    public FilterSelectListener getFilterSelectListener() {
        return selectListener;
    }
    
    /**
     * Listener when apply filter or store is clicked
     */
    public interface ItemActionListener {
        void onFilterSelected(FilterGroupInfo ginfo, IFilterInfo fInfo);
        
        void onStoreRequested(int source_type);
    }
    
    /**
     * Listener when a filter is applied
     */
    public interface FilterApplyListener {
        void onFilterApplied(FilterGroupInfo ginfo, IFilterInfo fInfo);
    }
    
    /**
     * Listener for filter selection
     */
    public interface FilterSelectListener {
        void onFilterSelected(FilterGroupInfo ginfo, IFilterInfo fInfo);
    }
    
    
    /**
     * When null, onItemClick ignores every group click.
     */
    private final ItemActionListener clickListener;
    
    private FragmentActivity activity;
    
    private FilterRepository filterRepository = new FilterRepository();
    private FilterGroupInfo[] groupInfos = null;
    private List<FilterGroupInfo> filterGroups = null;
    
    /**
     * initView runs before purchaseFlags is created, so it must not reach code that reads that
     * map.
     */
    public ImageFilterBaseView(FragmentActivity activityContext, ItemActionListener listener) {
        super(activityContext);
        activity = activityContext;
        clickListener = listener;
        initView();
        purchaseFlags = new HashMap<>();
    }
    
    private void initView() {
        setOnItemClickListener(this);
        setSelector(R.drawable.transparent);
        
        groupInfos = filterRepository.defaultGroups;
        
        //build group info list
        ArrayList<FilterGroupInfo> groupArray = buildGroupList();
        
        
        // The group manager is given the same initial groups that the adapter shows.
        FilterGroupManager.getInstance().setGroups(groupArray.toArray(new FilterGroupInfo[0]));
        
        FilterGroupAdapter adapter = new FilterGroupAdapter(groupArray, getContext());
        setAdapter(adapter);
    }
    
    /**
     * Build the group list with the silhouette group first, and the sky group second for VIP users.
     */
    private ArrayList<FilterGroupInfo> buildGroupList() {
        // Extra groups go in at the front. VIP users get silhouette at 0 and sky at 1, others only
        // silhouette, so every default group shifts right by two or by one.
        ArrayList<FilterGroupInfo> groupArray = filterRepository.buildDefaultGroups();
        
        if (ImageLib.host.isVip()) {
            groupArray.add(0, new FilterGroupInfo(R.string.filter_silhouette_name,
                    R.drawable.thumb_silhouette,
                    R.color.silhouette_filter_color,
                    FilterRepository.getSilhouetteFilters(), 24));
            groupArray.add(1, new FilterGroupInfo(R.string.filter_sky_name,
                    R.drawable.thumb_sky_filter,
                    R.color.sky_filter_color,
                    FilterRepository.getSkyFilters(), 23));
        } else {
            groupArray.add(0, new FilterGroupInfo(R.string.filter_silhouette_name,
                    R.drawable.thumb_silhouette,
                    R.color.silhouette_filter_color,
                    FilterRepository.getSilhouetteFilters(), 24));
        }
        
        return groupArray;
    }
    
    /**
     * select filter
     */
    public void selectFilter(FilterGroupInfo groupInfo, IFilterInfo filterInfo) {
        FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        // Compared by reference: the same group and filter objects again do nothing, while equal
        // but distinct instances still go through.
        if (groupInfo == adapter.getSelectedGroup() && filterInfo == adapter.getSelectedFilter())
            return;
        
        FilterGroupInfo prevInfo = adapter.getSelectedGroup();
        if (prevInfo != null) {
            //Deselect prev selected filter
            View oldView = findViewWithTag(adapter.getViewTag(prevInfo));
            if (oldView != null) {
                oldView.setBackgroundResource(R.drawable.transparent);
            }
        }
        
        adapter.setSelectedGroup(groupInfo);
        adapter.setSelectedFilter(filterInfo);
        
        //Select new filter
        View newView = findViewWithTag(adapter.getViewTag(groupInfo));
        if (newView == null) {
            return;
        }
        newView.setBackgroundColor(getResources().getColor(R.color.blue));
    }
    
    /**
     * handle a click on a filter group item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checks run in order: store entry, device support, payment, then download state. Each
        // early return skips the selection callback at the end.
        FilterGroupInfo item = (FilterGroupInfo) parent.getItemAtPosition(position);
        ImageLib.host.log("ImageFilterBaseView/onItemClick/position:" + position);
        
        if (item == null) {
            return;
        }
        if (clickListener == null) {
            return;
        }
        
        if (item.isStoreEntry()) {
            clickListener.onStoreRequested(2);
            return;
        }
        
        if (item.isCloudData()) {
            //whether the group is supported on this device?
            if (!item.isSupport()) {
                // An unsupported cloud group only gets a dialog offering cancel or install;
                // nothing is selected.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.tip);
                builder.setMessage(R.string.roidapp_imagelib_filter_not_suppert_message);
                builder.setNegativeButton(R.string.base_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.base_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        InstallHelper.install();
                    }
                });
                builder.show();
                
                return;
            }
            
            PurchaseManager.StoreState purchaseStoreManager = PurchaseManager.getInstance().getStoreState();
            
            //whether downloaded?
            boolean isDownloadedGroup = FilterGroupManager.getInstance().containsResource(item);
            
            boolean isPurchasedGroup = ResourcePurchaseHelper.isPurchased(item, purchaseFlag, purchaseStoreManager);
            
            //paid group that is neither covered by VIP nor purchased, while the store is ready
            if (ResourcePurchaseHelper.isPaidResource(item) &&
                    (!ImageLib.host.isVip() ||
                            !ResourcePurchaseHelper.isVipResource(item)) &&
                    !isPurchasedGroup &&
                    purchaseStoreManager.isReady()) {
                showGroupDetail(item);
                return;
            }
            
            if (!isDownloadedGroup) {
                
                // For VIP users, a VIP resource missing from the purchased list is downloaded
                // straight away. The flag is set first, so later taps return here without a second
                // download until a successful download clears it.
                if (ImageLib.host.isVip() &&
                        ResourcePurchaseHelper.isVipResource(item) &&
                        purchaseFlag != null && !purchaseFlag.isPurchased(item.product_id)) {
                    if (!isGroupPurchased(item)) {
                        setGroupPurchased(item, true);
                        downloadGroup(item);
                    }
                    return;
                } else {
                    // Any other group that isn't downloaded opens the detail dialog instead.
                    setGroupPurchased(item, false);
                    
                    //show filter group detail
                    showGroupDetail(item);
                    return;
                }
                
            } else {
                setGroupPurchased(item, false);
            }
            
            // Filter infos are loaded from the downloaded files before the group is reported, so
            // the listener receives a filled group.
            item.setFilterInfoArray(FilterFileUtils.loadInfos(item));
            
        } else {
            //assets filter
            FilterGroupHistory.onGroupSelected((int) item.getId());
        }
        
        // A null filter means the group itself was chosen, with no filter picked inside it.
        clickListener.onFilterSelected(item, null);
    }
    
    private Map<String, Boolean> purchaseFlags;
    
    /**
     * A group with no entry in the map counts as not flagged.
     */
    private boolean isGroupPurchased(FilterGroupInfo gInfo) {
        if (purchaseFlags.get(gInfo.id) != null) {
            return purchaseFlags.get(gInfo.id);
        }
        return false;
    }
    
    private void setGroupPurchased(FilterGroupInfo gInfo, boolean isPurchased) {
        purchaseFlags.put(gInfo.id, isPurchased);
    }
    
    
    /**
     * @return the current applied filter group info if necessary
     */
    public FilterGroupInfo getCurrentGroupInfo() {
        FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getSelectedGroup();
    }
    
    
    /**
     * @return the current applied filter info if necessary
     */
    public IFilterInfo getCurrentFilterInfo() {
        FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getSelectedFilter();
    }
    
    /**
     * load latest group and filter data
     */
    public void loadGroups(FilterGroupList allData, FilterGroupInfo groupInfo,
                           IFilterInfo filter, FilterApplyListener appListener, String fromStore) {
        
        
        // Replaces the adapter's groups; the list is refreshed once, by notifyDataSetChanged at
        // the end.
        filterGroups = allData;
        FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();
        adapter.setGroups(filterGroups);
        
        int count = allData.size();
        for (int i = 0; i < count; ++i) {
            
            FilterGroupInfo info = allData.get(i);
            // Only a group with the same id as groupInfo and with its files ready is reselected
            // and reported, after its filter infos are loaded.
            if (groupInfo != null &&
                    groupInfo.getId() == info.getId() &&
                    FilterFileUtils.isGroupReady(info)) {
                info.setFilterInfoArray(FilterFileUtils.loadInfos(info));
                
                selectFilter(info, filter);
                
                if (appListener != null) {
                    appListener.onFilterApplied(info, filter);
                }
            }
        }
        
        // A pending store selection overrides the fromStore argument and is reset to an empty
        // string, so only one load applies it.
        if (!PendingStoreSelection.get().isEmpty()) {
            fromStore = PendingStoreSelection.get();
            PendingStoreSelection.set("");
        }
        
        
        // The group is matched by package name. Its infos are loaded and it is reported with no
        // filter, but the highlighted selection is not changed.
        if (!TextUtils.isEmpty(fromStore) && findGroupByPackage(fromStore) != null) {
            
            findGroupByPackage(fromStore).setFilterInfoArray(FilterFileUtils.loadInfos(findGroupByPackage(fromStore)));
            
            if (appListener != null) {
                appListener.onFilterApplied(findGroupByPackage(fromStore), null);
            }
        }
        
        adapter.notifyDataSetChanged();
    }
    
    private FilterGroupInfo findGroupByPackage(String pkgName) {
        // Returns the first match ignoring case, or null when no groups are loaded. Callers check
        // the name with TextUtils.isEmpty first, because equalsIgnoreCase would throw on a null
        // name.
        if (filterGroups != null && filterGroups.size() > 0) {
            for (int i = 0; i < filterGroups.size(); i++) {
                if (pkgName.equalsIgnoreCase(filterGroups.get(i).packageName))
                    return filterGroups.get(i);
            }
        }
        return null;
    }
    
    public void clearPendingSelection() {
        FilterGroupAdapter adapter = (FilterGroupAdapter) getAdapter();
        PendingStoreSelection.set(null);
    }
    
    
    /**
     * download the filter group
     */
    private void downloadGroup(final FilterGroupInfo group) {
        // Without a network, only the unavailable message is shown and no download starts.
        if (!NetworkUtils.isAvailable(activity)) {
            NetworkUtils.showUnavailable(activity);
            return;
        }
        
        ResourceDownloader.download(group, new DownloadTask.Callback() {
            @Override
            public void onSuccess(String path) {
                // Posts the group and its save path as an event before the list is refreshed.
                EventDispatcher.getInstance().post(new ResourceDownloadedEvent(group, group.getSavePath()));
                
                
                // The refresh is scheduled on the Android main thread, whichever thread reports
                // success, because it touches the adapter.
                io.reactivex.Completable.create((io.reactivex.CompletableOnSubscribe) emitter -> refreshAfterDownload(group, emitter)).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
            }
            
            @Override
            public void onProgress(int progress) {

            }
            
            @Override
            public void onError(int status, Exception e) {

            }
            
            private void refreshAfterDownload(FilterGroupInfo group, io.reactivex.CompletableEmitter emitter) throws Exception {
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                
                // Clearing the flag ends the in-progress mark set in onItemClick.
                setGroupPurchased(group, false);
            }
        });
    }
    
    private PurchasedProducts purchaseFlag;
    
    /**
     * Also passed to the adapter when it is a FilterGroupAdapter; onItemClick reads the same
     * object for its purchase checks.
     */
    public void setPurchasedHaspMap(PurchasedProducts list) {
        purchaseFlag = list;
        
        ListAdapter adapter = getAdapter();
        if (adapter instanceof FilterGroupAdapter) {
            ((FilterGroupAdapter) adapter).setPurchasedProducts(list);
        }
    }
    
    /**
     * group detail mode; 399 lets the group decide the mode
     */
    int detailMode = 399;
    
    /**
     * Holds only the most recently shown dialog, which is the one dismissDetailDialog closes.
     */
    DialogFragment detailDialog = null;
    
    public void dismissDetailDialog() {
        if (detailDialog != null) {
            detailDialog.dismiss();
        }
    }
    
    /**
     * show detail dialog for the specified filter group
     */
    private void showGroupDetail(FilterGroupInfo info) {
        
        int mode = detailMode;
        if (detailMode == 399) {
            mode = (int) ResourceTypeResolver.resolve(info);
        }
        
        
        // A null dialog shows nothing. commitAllowingStateLoss lets the dialog be added even after
        // the activity has saved its state, where a plain commit would throw.
        detailDialog = FilterGroupDetailDialog.newInstance(getContext(), info, mode, true);
        
        if (detailDialog != null) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(detailDialog, "filterGroupDetailDialog")
                    .commitAllowingStateLoss();
        }
    }
    
}
