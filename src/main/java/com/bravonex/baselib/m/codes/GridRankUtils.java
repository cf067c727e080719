/*
 * Turns resource and grid item value types into small rank and category bytes, taking premium
 * status and in-app-purchase lock state into account.
 */
package com.bravonex.baselib.m.codes;

import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;

public class GridRankUtils {
    public static class Resolver {
        /**
         * Checks run in order and a later match overwrites an earlier one, so the last matching
         * rule wins. Value type 0 gives 2 for a non-premium user but 4 for a premium one. An IAP
         * resource gives 3 unless a later rule (value type 0 with premium, or value type 2)
         * replaces it. No match leaves 99.
         */
        public static byte getResourceRank(BaseResourcesInfo basicInfo) {
            int rank = 99;
            if (basicInfo.getValueType() == 4) {
                rank = 1;
            }
            if (basicInfo.getValueType() == 0 && !IabUtils.isPremiumUser()) {
                rank = 2;
            }
            if (ResourceLockUtils.isIapResource(basicInfo)) {
                rank = 3;
            }
            if (basicInfo.getValueType() == 0 && IabUtils.isPremiumUser()) {
                rank = 4;
            }
            if (basicInfo.getValueType() == 2) {
                rank = 4;
            }
            return (byte) rank;
        }

        public static byte getGridItemRank(GridItemInfo itemInfo) {
            int rank = 99;
            if (itemInfo.getItemValueType() == 4) {
                rank = 1;
            }
            if (itemInfo.getItemValueType() == 0 && !IabUtils.isPremiumUser()) {
                rank = 2;
            }
            // Unlike getResourceRank, rank 3 here comes from the free value-type check on the
            // item's value type, not from the IAP check.
            if (ResourceLockUtils.isFreeValueType(itemInfo.getItemValueType())) {
                rank = 3;
            }
            if (itemInfo.getItemValueType() == 0 && IabUtils.isPremiumUser()) {
                rank = 4;
            }
            if (itemInfo.getItemValueType() == 2) {
                rank = 4;
            }
            return (byte) rank;
        }

        public static byte getResourceCategory(BaseResourcesInfo basicInfo) {
            if (basicInfo == null) {
                return 0;
            }
            // The IAP check returns before the switch, so an IAP resource gets 2 whatever its
            // value type.
            if (ResourceLockUtils.isIapResource(basicInfo)) {
                return 2;
            }
            switch (basicInfo.getValueType()) {
                case 2:
                    return 3;
                case 0:
                    return 1;
                case 4:
                    return 5;
                case 3:
                    return 4;
                default:
                    return 0;
            }
        }
    }
}
