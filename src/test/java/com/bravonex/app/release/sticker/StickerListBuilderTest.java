/*
 * Checks how StickerListBuilder turns a StickerList into pages of DecorationItem. One test splits
 * a built-in pack of icon resources into pages of eight. The other builds the free-crop page from
 * files in the app's free-crop folder.
 */
package com.bravonex.app.release.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravonex.app.release.DecorationItem;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.BitmapUtils;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerListBuilderTest {
    private static StickerList listOf(StickerInfo... infos) {
        StickerList list = new StickerList();
        for (StickerInfo info : infos) list.add(info);
        return list;
    }

    @Test
    public void builtInPackSplitsIntoPagesOfEight() {
        int[] icons = new int[10];
        // Ten icons 100 to 109 give pages of 8 and 2; the last item keeps resId 109 and index 9,
        // so the index runs across pages, and countById reports 2 pages for pack5.
        for (int i = 0; i < icons.length; i++) icons[i] = 100 + i;
        StickerListBuilder builder = new StickerListBuilder();
        List<StickerInfo2> pages = builder.buildStickerList(listOf(new StickerInfo("5", "n", "pack5", 0, 0, icons)));

        assertEquals(2, pages.size());
        assertEquals(8, pages.get(0).items.size());
        assertEquals(2, pages.get(1).items.size());
        assertEquals(1, pages.get(1).type);
        DecorationItem last = pages.get(1).items.get(1);
        assertEquals(109, last.resId);
        assertEquals(9, last.index);
        assertEquals(2, builder.countById("pack5"));
        // An empty list changes nothing and answers null.
        assertNull(builder.buildStickerList(new StickerList()));
        assertEquals(2, builder.getStickers().size());
    }

    @Test
    public void freeCropPageHasAddAndDeleteTilesAroundTheCrops() throws Exception {
        StickerInfo freeCrop = new StickerInfo("1", "n", "freeCrop", 0, 0, null);
        StickerListBuilder builder = new StickerListBuilder();
        List<StickerInfo2> pages = builder.buildStickerList(listOf(freeCrop));
        assertEquals("freeCrop", pages.get(0).path);
        // With no crop folder yet, the page is still built, with path freeCrop and type -1.
        assertEquals(-1, pages.get(0).type);

        File dir = new File(BitmapUtils.getAppDirectory() + ImageLibConfig.getFreeCropFolder());
        // mkdirs returning true shows the folder did not exist before, so the three empty PNGs are
        // the only crops.
        assertTrue(dir.mkdirs());
        for (int i = 0; i < 3; i++) assertTrue(new File(dir, "crop" + i + ".png").createNewFile());
        pages = builder.buildStickerList(listOf(freeCrop));

        List<DecorationItem> items = pages.get(0).items;
        // Three crops give five items: built-in tiles at both ends around three local crops, the
        // first of which has resId 1.
        assertEquals(5, items.size());
        assertTrue(StickerListBuilder.isBuiltIn(items.get(0)));
        assertTrue(StickerListBuilder.isBuiltIn(items.get(4)));
        assertFalse(StickerListBuilder.isBuiltIn(items.get(1)));
        assertTrue(items.get(1).isLocal);
        assertEquals(1, items.get(1).resId);
    }
}
