/*
 * Checks FilterCatalog's static lookups against its own group lists. Every filter id maps back to
 * the group that lists it. Defaults come from their own group in both a full and a reduced
 * catalog. Each filter except the original builds a FilterManager chain holding at least one real
 * filter.
 */
package com.bravonex.imagelib.filter;

import static org.junit.Assert.assertEquals;

import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

@RunWith(RobolectricTestRunner.class)
public class FilterCatalogTest {
    @Test
    public void eachBuiltInFilterIdLeadsBackToItsGroupAndOnlyTheOriginalHasNoStrength() {
        // Within each group, position 0 must have adjust type 0 and every later position 1, so
        // every group is expected to list the original first.
        for (FilterGroupInfo group : new FilterCatalog().getGroupList()) {
            java.util.List<IFilterInfo> filters = group.getFilterInfoList();
            for (int i = 0; i < filters.size(); i++) {
                IFilterInfo filter = filters.get(i);
                assertEquals(group.getId(), FilterCatalog.groupIdForFilter(filter.getFilterId()));
                assertEquals(filter, group.getFilterInfoById(filter.getFilterId()));
                assertEquals(i == 0 ? 0 : 1, filter.getAdjustType());
            }
        }
        // Silhouette filters are made outside the group list, yet all of them must map to group
        // 24.
        for (IFilterInfo filter : FilterCatalog.createSilhouetteFilters()) {
            assertEquals(24, FilterCatalog.groupIdForFilter(filter.getFilterId()));
        }
    }

    /** Each catalog's default filter for a group it lists comes from that group, also after another mode's catalog is built. */
    @Test
    public void defaultFilterOfEachGroupComesFromThatGroup() {
        // Both catalogs exist at once, so defaults from the full catalog are checked after the one
        // built with 3 exists; any state the two share would show up here.
        FilterCatalog full = new FilterCatalog(), reduced = new FilterCatalog(3);
        for (FilterCatalog catalog : new FilterCatalog[]{full, reduced}) {
            for (FilterGroupInfo group : catalog.getGroupList()) {
                assertEquals(group.getId(), FilterCatalog.groupIdForFilter(catalog.getDefaultFilter((int) group.getId()).getFilterId()));
            }
        }
    }

    /** Each listed filter but the original builds its own chain (the glitch ones from their shipped shaders). */
    @Test
    public void eachListedFilterBuildsItsChain() {
        FilterManager manager = new FilterManager(RuntimeEnvironment.getApplication());
        java.util.List<Integer> identity = new java.util.ArrayList<>();
        for (FilterGroupInfo group : new FilterCatalog().getGroupList()) {
            java.util.List<IFilterInfo> filters = group.getFilterInfoList();
            for (int i = 1; i < filters.size(); i++) {
                boolean filtered = false;
                // A chain counts as filtered when any member is a GPUImageFilter subclass; a chain
                // of plain GPUImageFilter instances only passes pixels through. The size 40x40 and
                // the true flag are fixed inputs.
                for (GPUImageFilter f : manager.createFilter(filters.get(i), 40, 40, null, true).getFilters()) {
                    filtered |= f.getClass() != GPUImageFilter.class;
                }
                if (!filtered) identity.add(filters.get(i).getFilterId());
            }
        }
        // Comparing with an empty list makes a failure print every filter id whose chain did no
        // filtering.
        assertEquals(java.util.Collections.emptyList(), identity);
    }
}
