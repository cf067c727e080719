/*
 * Static helpers that sort filters by numeric type or id, and read or clear marks stored in
 * preferences. Types 52 to 56 each map to their own AppPreferences flag. isFeatureUnlocked and
 * updateVisibility read these flags and resetFeatureFlag clears them, so a mark stays until the
 * reset runs. The other checks compare against fixed values or against the group that
 * FilterCatalog gives for an id.
 */
package com.bravonex.imagelib.filter;

import android.view.View;
import android.widget.ImageView;

import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

/**
 * Helper methods for filter group getter
 *
 */

public class FilterUtils {

    /**
     * Shows the view when the flag for the filter's type is set, and hides it with GONE for any
     * other type.
     */
    public static void updateVisibility(ImageView hot, IFilterInfo filter) {
        hot.setVisibility(isFeatureUnlocked(filter.getType()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the stored flag for types 52 to 56 and false for any other type, without writing
     * preferences.
     */
    public static boolean isFeatureUnlocked(int type) {
        boolean hot = false;
        switch (type) {
            case 52:
                hot = AppPreferences.getInstance().isNewRosyGoldFilterStates();
                break;
            case 53:
                hot = AppPreferences.getInstance().isNewPinkFilterStates();
                break;
            case 54:
                hot = AppPreferences.getInstance().isNewBlissFilterStates();
                break;
            case 55:
                hot = AppPreferences.getInstance().isNewCityFilterStates();
                break;
            case 56:
                hot = AppPreferences.getInstance().isNewVividFilterStates();
                break;
        }
        return hot;
    }

    /**
     * Setting the flag to false makes later isFeatureUnlocked calls for that type return false.
     * Other types are ignored.
     */
    public static void resetFeatureFlag(final IFilterInfo filterInfo) {
        switch (filterInfo.getType()) {
            case 52:
                AppPreferences.getInstance().setNewRosyGoldFilterStates(false);
                break;
            case 53:
                AppPreferences.getInstance().setNewPinkFilterStates(false);
                break;
            case 54:
                AppPreferences.getInstance().setNewBlissFilterStates(false);
                break;
            case 55:
                AppPreferences.getInstance().setNewCityFilterStates(false);
                break;
            case 56:
                AppPreferences.getInstance().setNewVividFilterStates(false);
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether given filter info instance belongs
     * to normal filter group
     *
     * @param filter filter info instance
     * @return true for normal filter false for non-normal
     */
    public static boolean isNormalFilter(IFilterInfo filter) {
        // Null or a CloudFilterInfo gives false, and so does type 0 with id 1024. Otherwise an id
        // whose catalog group is 20 to 24 gives false, and any other id gives true.
        if (filter == null) {
            return false;
        }
        final boolean isCloudData = filter instanceof CloudFilterInfo;
        if (isCloudData) {
            return false;
        }
        final boolean reset = filter.getType() == 0 && filter.getId() == 1024;
        if (reset) {
            return false;
        }
        return isRegularType(filter.getId());
    }

    private static boolean isRegularType(int filterId) {
        final int groupId = FilterCatalog.groupIdForFilter(filterId);
        // Catalog groups 20 through 24 count as not regular.
        return groupId != 20 && groupId != 21 && groupId != 22 && groupId != 23 && groupId != 24;
    }


    private static boolean isSettingsType(int filterId) {
        return filterId == 2;
    }

    /**
     * Only id 2 has a stored mark, and an unset preference counts as marked. Any other id gives
     * false.
     */
    public static boolean hasNewMark(int id) {
        if (isSettingsType(id)) {
            return AppPreferences.getInstance().isFilterGroupRedDot(id, true);
        }
        return false;
    }

    /**
     * Ignores every id but 2, matching hasNewMark.
     */
    public static void clearNewMark(int id) {
        if (isSettingsType(id)) {
            AppPreferences.getInstance().setFilterGroupRedDot(id, false);
        }
    }

    /**
     * Returns whether given filter type is one of the legacy filter types
     *
     * @param filterType filter type
     * @return true for a legacy filter type
     */
    public static boolean isLegacyType(int filterType) {
        // Tests membership in 17 fixed values, not a range. 47 to 56 are all included, but 2 to 13
        // are not.
        return filterType == 0
                || filterType == 48
                || filterType == 52
                || filterType == 53
                || filterType == 54
                || filterType == 55
                || filterType == 56
                || filterType == 49
                || filterType == 50
                || filterType == 51
                || filterType == 47
                || filterType == 37
                || filterType == 29
                || filterType == 30
                || filterType == 39
                || filterType == 1
                || filterType == 14;
    }

    /**
     * Inclusive range 150 to 155.
     */
    public static boolean isType150Range(int filterType) {
        return filterType == 150
                || filterType == 151
                || filterType == 152
                || filterType == 153
                || filterType == 154
                || filterType == 155;
    }

    /**
     * Inclusive range 160 to 165.
     */
    public static boolean isType160Range(int filterType) {
        return filterType == 160
                || filterType == 161
                || filterType == 162
                || filterType == 163
                || filterType == 164
                || filterType == 165;
    }

    /**
     * Each glitch check matches exactly one value: 1026, 1028 or 1030.
     */
    public static boolean isGlitchType(int filterType) {
        return filterType == 1026;
    }

    public static boolean isGlitch2Type(int filterType) {
        return filterType == 1028;
    }

    public static boolean isGlitch3Type(int filterType) {
        return filterType == 1030;
    }

}
