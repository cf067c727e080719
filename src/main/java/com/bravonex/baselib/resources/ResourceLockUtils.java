/*
 * Classifies resource entries by payment type and decides whether each one is usable. The first
 * six predicates only forward to ResourceStateChecker. The remaining methods combine product ids,
 * stored lock states, purchases and premium status. For in-app items, callers gather product ids
 * with collectProductIds and query the store. They then pass the resulting Inventory to
 * applyIapState, which copies localized prices and sets lock states on the same list objects.
 */
package com.bravonex.baselib.resources;

import android.text.TextUtils;

import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.app.iab.model.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceLockUtils {
    /**
     * Forwards to ResourceStateChecker.isLockedState; the result comes from that checker, not from
     * this class's own isLockedState below.
     */
    public static boolean isFreeResource(BaseResourcesInfo resourcesInfo) {
        return ResourceStateChecker.INSTANCE.isLockedState(resourcesInfo);
    }

    public static boolean isPaidResource(BaseResourcesInfo resourcesInfo) {
        return ResourceStateChecker.INSTANCE.isSpecialValueType(resourcesInfo);
    }

    public static boolean isIapResource(BaseResourcesInfo resourcesInfo) {
        return ResourceStateChecker.INSTANCE.isPaidType(resourcesInfo);
    }

    public static boolean isFreeValueType(int valueType) {
        return ResourceStateChecker.INSTANCE.isPaidValueType(valueType);
    }

    public static boolean isSubscriptionResource(BaseResourcesInfo resourcesInfo) {
        return ResourceStateChecker.INSTANCE.isPayableType(resourcesInfo);
    }

    public static boolean isPaidValueType(int valueType) {
        return ResourceStateChecker.INSTANCE.isPayableValueType(valueType);
    }

    /**
     * Only entries whose value type passes isPaidValueType depend on IabUtils.isPremiumUser; every
     * other value type counts as unlocked.
     */
    public static boolean isUnlocked(BaseResourcesInfo resourcesInfo) {
        if (isPaidValueType(resourcesInfo.getValueType())) {
            return IabUtils.isPremiumUser();
        }
        return true;
    }

    /**
     * In-app entries with an empty product_id are removed from the caller's list through the
     * iterator, so that list must be mutable; entries that are not in-app stay but add no id.
     * Example: [iap "a", iap "", free] returns ["a"] and leaves [iap "a", free].
     */
    public static <T extends BaseResourcesInfo> List<String> collectProductIds(List<T> resourcesInfoList) {
        List<String> productIdList = new ArrayList<>();
        for (Iterator<T> iterator = resourcesInfoList.iterator(); iterator.hasNext(); ) {
            T resourcesInfo = iterator.next();
            if (isIapResource(resourcesInfo)) {
                if (!TextUtils.isEmpty(resourcesInfo.product_id)) {
                    productIdList.add(resourcesInfo.product_id);
                } else {
                    iterator.remove();
                }
            }
        }
        return productIdList;
    }

    public static <T extends BaseResourcesInfo> List<T> applyIapState(Inventory inventory, List<String> productIdList, List<T> resourcesInfoList) {
        return applyIapState(inventory, productIdList, resourcesInfoList, null);
    }

    /**
     * Changes and returns the same list. A null list comes back as null, and nothing happens when
     * inventory and productIdList are both null; otherwise the inventory is passed to IabManager
     * even when it is null.
     */
    public static <T extends BaseResourcesInfo> List<T> applyIapState(Inventory inventory, List<String> productIdList, List<T> resourcesInfoList, Map<String, String> productIdToPriceMap) {
        if (resourcesInfoList == null) {
            return resourcesInfoList;
        }
        if (inventory == null && productIdList == null) {
            return resourcesInfoList;
        }

        IabManager.getInstance().updateInventory(inventory);
        IabManager.getInstance().getPremiumPayInfo();
        for (T resourcesInfo : resourcesInfoList) {
            // Only in-app entries are touched, and only when an inventory exists; with a null
            // inventory every entry keeps its price and lock state.
            if (isIapResource(resourcesInfo) && inventory != null) {
                // process price, these priceText are localized.
                SkuDetails skuDetails = inventory.getSkuDetails(resourcesInfo.product_id);
                if (skuDetails != null) {
                    resourcesInfo.localPrice = skuDetails.getPrice();
                }

                // process lock state
                Purchase purchase = inventory.getPurchase(resourcesInfo.product_id);
                // A purchase with state 1 sets lock state 5; failing that, unlocked premium sets
                // 9; with neither, the existing lock state is kept.
                if (purchase != null && purchase.getPurchaseState() == 1) {
                    resourcesInfo.setLockState(5);
                } else if (IabManager.getInstance().getPremiumPayInfo().isPremiumUnlocked()) {
                    resourcesInfo.setLockState(9);
                }
            }
        }
        return resourcesInfoList;
    }

    /**
     * An empty product_id always grants access. Otherwise access comes from a recorded purchase,
     * from a lock state that isLockedState accepts, or from premium that is both available and
     * unlocked. subscriptionInfo must be non-null whenever the first two checks fail.
     */
    public static boolean isAccessible(BaseResourcesInfo resourcesInfo, IabPurchaseState iabPurchaseState, IabManager.PremiumPayInfo subscriptionInfo) {
        if (TextUtils.isEmpty(resourcesInfo.product_id)) {
            return true;
        }
        return iabPurchaseState != null && iabPurchaseState.isPurchased(resourcesInfo.product_id)
                || isLockedState(resourcesInfo)
                || subscriptionInfo.isPremiumAvailable() && subscriptionInfo.isPremiumUnlocked();
    }

    /**
     * True for a missing product id or for lock state 5 or 9, the two values applyIapState writes.
     */
    public static boolean isLockedState(BaseResourcesInfo resourcesInfo) {
        if (TextUtils.isEmpty(resourcesInfo.product_id)) {
            return true;
        }
        return resourcesInfo.getLockState() == 5
                || resourcesInfo.getLockState() == 9;
    }

    /**
     * Same rules as the entry-based overload, for callers that hold only the id and the lock
     * state.
     */
    public static boolean isAccessible(String productId, int lockState, IabPurchaseState iabPurchaseState, IabManager.PremiumPayInfo subscriptionInfo) {
        if (TextUtils.isEmpty(productId)) {
            return true;
        }
        return iabPurchaseState != null && iabPurchaseState.isPurchased(productId)
                || isLockedState(productId, lockState)
                || subscriptionInfo.isPremiumAvailable() && subscriptionInfo.isPremiumUnlocked();
    }

    public static boolean isLockedState(String productId, int lockState) {
        if (TextUtils.isEmpty(productId)) {
            return true;
        }
        return lockState == 5
                || lockState == 9;
    }
}
