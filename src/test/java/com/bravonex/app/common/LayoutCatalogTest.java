/*
 * Loads the layout packs into LayoutResourcesViewModel and checks the catalogue. The list for two
 * photos must be non-empty, and every item in it must have two layouts. GridInfoManager must
 * resolve a grid by its full resource id and by a short id to the same object, and each id must
 * carry the type it names.
 */
package com.bravonex.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.grids.GridItemList;
import com.bravonex.app.grids.GridType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutCatalogTest {
    @Test
    public void loadedPacksListLayoutsByPhotoCount() {
        LayoutResourcesViewModel.INSTANCE.loadLayouts(ApplicationProvider.getApplicationContext());
        GridItemList twoPhotos = LayoutResourcesViewModel.INSTANCE.getGridLayouts(0, 2);
        assertFalse(twoPhotos.getItems().isEmpty());
        // Every item in the list returned for two photos must report exactly two layouts.
        for (GridItemInfo item : twoPhotos) assertEquals(2, item.getLayoutCount());
        GridItemInfo basic = GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.basic_2_1");
        assertEquals(GridType.BASIC_SHAPE.getValue(), basic.getType());
        // assertSame requires one shared instance, not just an equal copy.
        assertSame(basic, GridInfoManager.getGridItemInfo("g2_1"));
        assertEquals(GridType.PACK_SHAPE.getValue(), GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g4.shape.1").getType());
    }
}
