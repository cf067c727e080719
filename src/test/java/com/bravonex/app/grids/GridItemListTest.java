/*
 * Parses a grid item from JSON with Gson and checks GridItemList lookups by id and by package
 * name, the mapped grid type, the preview URI and the count.
 */
package com.bravonex.app.grids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class GridItemListTest {
    @Test
    public void layoutPackJsonIsFoundByIdAndPackage() {
        // Field names follow the JSON keys: type 2 must map to GridType.PACK_SHAPE, and
        // preview.path becomes the preview URI.
        GridItemInfo info = new Gson().fromJson("{\"id\":\"g2_1\",\"pkgName\":\"com.bravonex.resource.grid.g2_1\","
                + "\"layout_count\":2,\"type\":2,\"price\":0.99,\"preview\":{\"name\":\"p\",\"id\":3,\"path\":\"http://x/p.png\"}}", GridItemInfo.class);
        // The second entry is built by constructor, so each lookup has two entries to tell apart.
        GridItemList list = new GridItemList(new ArrayList<>(Arrays.asList(info, new GridItemInfo("a", "DEFAULT_LAYOUT_PKG", "A", 1, 2))));
        // assertSame demands the very instance parsed above, not an equal copy.
        assertSame(info, list.getGridItem("g2_1"));
        assertSame(info, list.findItem("com.bravonex.resource.grid.g2_1"));
        assertEquals("a", list.findByPackageName("DEFAULT_LAYOUT_PKG").getId());
        assertNull(list.getGridItem("missing"));
        assertEquals(GridType.PACK_SHAPE.getValue(), info.getGridTypeValue());
        assertEquals("http://x/p.png", info.getPreviewUri());
        assertEquals(2, list.getCount());
    }
}
