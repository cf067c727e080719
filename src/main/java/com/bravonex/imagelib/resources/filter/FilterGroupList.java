/*
 * Holds the filter groups parsed from server JSON and rebuilds itself into display order. onResult
 * takes the "packages" array and parseGroupArray appends one parsed FilterGroupInfo per object,
 * deriving its archive state from disk and raising some lock states for packages listed by
 * FilterGroupManager.getUnlockedKeys. refresh(2) then replaces the contents with, in order: up to
 * two new groups, cached downloaded groups, the manager's groups, the remaining new groups and a
 * trailing store entry. Billing readiness picks which of the two builders runs. The static
 * purchaseChecker is shared by every list.
 */
package com.bravonex.imagelib.resources.filter;

import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.ResourceJsonListener;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.imagelib.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterGroupList extends ArrayList<FilterGroupInfo> implements ResourceJsonListener {

    private static final long serialVersionUID = -6323132034100652488L;

    /**
     * Appends to the list without clearing it, so parsing the same array twice adds each group
     * twice.
     */
    public void parseGroupArray(JSONArray group_array, boolean isUserLogin,
                                boolean new_resource_start, int resource_end) {
        if (group_array != null) {
            FilterGroupInfo info = null;
            JSONObject object = null;
            // The unlocked package names are fetched once per call and shared by every group in
            // the array.
            HashSet<String> existing_group_ids = FilterGroupManager
                    .getUnlockedKeys();
            for (int i = 0; i < group_array.length(); i++) {
                object = group_array.optJSONObject(i);
                if (object != null) {
                    info = FilterGroupInfo.parseJsonForFilterGroupInfo(object,
                            null, isUserLogin);
                    if (info != null) {
                        // When parsing did not set the archive state (it is still -1), the state
                        // comes from disk: 2 with archivesPath set when the group directory is
                        // ready, otherwise 1.
                        if (info.archieveState == -1) {
                            if (FilterFileUtils.isGroupReady(info)) {
                                info.archieveState = 2;
                                info.archivesPath = FilterFileUtils.groupDirectory(
                                        info.packageName, info.versionCode);
                            } else {
                                info.archieveState = 1;
                            }
                        }

                        // Lock states 2 and 6 are raised to 4 and 7 when the package name is among
                        // the unlocked keys. Every other state is left as parsed.
                        switch (info.getLockState()) {
                            case 2:
                                if (existing_group_ids.contains(info.packageName)) {
                                    info.setLockState(4);
                                }
                                break;
                            case 6:
                                if (existing_group_ids.contains(info.packageName)) {
                                    info.setLockState(7);
                                }
                                break;
                        }
                        // Objects that fail to parse are skipped. The rest are added in array
                        // order.
                        this.add(info);
                    }
                }
            }
        }
    }

    /**
     * A response without a "packages" array leaves the list unchanged.
     */
    @Override
    public void onResult(JSONObject json, boolean isUserLogin, boolean new_resource_start,
                         int resource_end) {
        JSONArray array = json.optJSONArray("packages");
        if (array != null) {
            parseGroupArray(array, isUserLogin, new_resource_start, resource_end);
        }
    }

    /**
     * Only state 2 triggers a rebuild; any other value leaves the contents unchanged.
     */
    public void refresh(int resourcestate) {

        if (resourcestate == 2) {
            ArrayList<FilterGroupInfo> arrayList = new ArrayList<FilterGroupInfo>();
            if (isBillingReady()) {
                arrayList = buildUndownloadedList();
            } else {
                arrayList = buildUnpurchasedList();
            }
            // Clearing happens only after the builder finishes, because the builders read the
            // current contents of this list.
            clear();
            this.addAll(arrayList);
        }

    }

    /**
     * Worked order: with new groups A, B and C not downloaded and the network available, the
     * result is A, B, then the cached groups, then the manager's groups, then C, then the store
     * entry.
     */
    private ArrayList<FilterGroupInfo> buildUndownloadedList() {
        ArrayList<FilterGroupInfo> items = new ArrayList<FilterGroupInfo>();
        int new_resouce_count = 0;
        for (int i = 0, count = this.size(); i < count; i++) {
            FilterGroupInfo item = this.get(i);
            // up to two new groups, network enabled, not downloaded
            if (new_resouce_count < 2
                    && item.type == 2
                    && NetworkUtils.isNetworkAvailable()
                    && !FilterGroupManager.getInstance()
                    .containsResource(item)) {
                items.add(item);
                new_resouce_count++;
            }
        }

        addCachedGroups(items);

        // add all store groups
        FilterGroupInfo[] news = FilterGroupManager.getInstance()
                .getGroups();
        if (news != null) {
            for (FilterGroupInfo group : news) {
                items.add(group);
            }
        }

        // remaining new groups
        for (int i = 0, count = this.size(); i < count; i++) {
            FilterGroupInfo item = this.get(i);
            if (!items.contains(item)
                    && item.type == 2
                    && NetworkUtils.isNetworkAvailable()) {
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
        }

        // The store entry is always the last element of the rebuilt list.
        items.add(new FilterGroupInfo(FilterGroupInfo.ID_STORE, R.string.cloud_supplies));
        return items;
    }

    /**
     * Same layout as buildUndownloadedList, except the first pass picks new groups that are not
     * purchased rather than not downloaded.
     */
    private ArrayList<FilterGroupInfo> buildUnpurchasedList() {
        ArrayList<FilterGroupInfo> items = new ArrayList<FilterGroupInfo>();
        int new_resouce_count = 0;
        for (int i = 0, count = this.size(); i < count; i++) {
            FilterGroupInfo item = this.get(i);
            // up to two new groups, network enabled, not purchased
            if (new_resouce_count < 2
                    && item.type == 2
                    && NetworkUtils.isNetworkAvailable()
                    && !isPurchased(item)) {
                items.add(item);
                new_resouce_count++;
            }
        }

        addCachedGroups(items);

        // add all store groups
        FilterGroupInfo[] news = FilterGroupManager.getInstance()
                .getGroups();
        if (news != null) {
            for (FilterGroupInfo group : news) {
                items.add(group);
            }
        }

        // remaining new groups
        for (int i = 0, count = this.size(); i < count; i++) {
            FilterGroupInfo item = this.get(i);
            if (!items.contains(item)
                    && item.type == 2
                    && NetworkUtils.isNetworkAvailable()) {
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
        }

        items.add(new FilterGroupInfo(FilterGroupInfo.ID_STORE, R.string.cloud_supplies));
        return items;
    }

    /**
     * Adds each manager resource that is either purchased or usable with billing ready and that
     * the manager still contains, skipping any already in items.
     */
    private void addCachedGroups(List<FilterGroupInfo> items) {
        // cached groups
        List<FilterGroupInfo> cachedGroups = FilterGroupManager.getInstance()
                .getResourceList();
        if (cachedGroups != null && cachedGroups.size() > 0) {
            for (FilterGroupInfo group : cachedGroups) {
                if ((isPurchased(group) || isBillingReady())
                        && FilterGroupManager.getInstance().containsResource(group)) {
                    if (!items.contains(group)) {
                        items.add(group);
                    }
                }
            }
        }
    }

    public void loadGroupArray(JSONArray group_array, boolean isUserLogin,
                               boolean new_resource_start, int resource_end) {
        if (group_array != null) {
            parseGroupArray(group_array, isUserLogin, new_resource_start, resource_end);
        }
    }

    /**
     * && binds tighter than ||, so this is (checker set and product purchased) or a locked state.
     * With no checker, only ResourceLockUtils decides.
     */
    private boolean isPurchased(FilterGroupInfo group) {
        return purchaseChecker != null && purchaseChecker.isPurchased(group.product_id) || ResourceLockUtils.isLockedState(group);
    }

    /**
     * Billing is treated as ready only when both its ready and setup flags are true.
     */
    private boolean isBillingReady() {
        return IabManager.getInstance().getBillingState().isReady()
                && IabManager.getInstance().getBillingState().isSetup();
    }

    /**
     * Static, so one checker serves every list, and it stays null until setPurchaseChecker is
     * called.
     */
    private static IabPurchaseState purchaseChecker;

    public static void setPurchaseChecker(IabPurchaseState checker) {
        purchaseChecker = checker;
    }

    /**
     * A linear scan by id string that skips null entries. A null id returns null without scanning.
     */
    public FilterGroupInfo findGroupById(String id) {
        if (id == null)
            return null;
        for (FilterGroupInfo group : this) {
            if (group != null && id.equals(group.id))
                return group;
        }
        return null;
    }

}
