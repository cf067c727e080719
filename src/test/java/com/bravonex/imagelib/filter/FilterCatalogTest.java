package com.bravonex.imagelib.filter;

import static org.junit.Assert.assertEquals;

import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterCatalogTest {
    @Test
    public void eachBuiltInFilterIdLeadsBackToItsGroupAndOnlyTheOriginalHasNoStrength() {
        for (FilterGroupInfo group : new FilterCatalog().getGroupList()) {
            java.util.List<IFilterInfo> filters = group.getFilterInfoList();
            for (int i = 0; i < filters.size(); i++) {
                IFilterInfo filter = filters.get(i);
                assertEquals(group.getId(), FilterCatalog.groupIdForFilter(filter.getFilterId()));
                assertEquals(filter, group.getFilterInfoById(filter.getFilterId()));
                assertEquals(i == 0 ? 0 : 1, filter.getAdjustType());
            }
        }
        for (IFilterInfo filter : FilterCatalog.createSilhouetteFilters()) {
            assertEquals(24, FilterCatalog.groupIdForFilter(filter.getFilterId()));
        }
    }
}
