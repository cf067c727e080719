package com.bravonex.app.watermark;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.BaseItemUtils;
import com.bravonex.app.release.WatermarkItem;
import com.bravonex.app.release.attrib.TextAttrib;
import com.bravonex.app.watermark.model.WaterMarkNameItem;
import com.bravonex.app.watermark.model.WaterMarkSaveItem;
import com.bravonex.app.watermark.repo.WatermarkRepository;
import com.bravonex.baselib.watermark.WatermarkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatermarkSaveTest {

    private static WaterMarkNameItem nameItem(Context c, int id, String text) {
        WaterMarkNameItem item = new WaterMarkNameItem(c, new WatermarkItem(c));
        item.setWatermarkInfo(new WatermarkInfo(id, 0, 0, .2f));
        item.applyAttrib(c, new TextAttrib(), false, false, true);
        item.setWatermarkText(text);
        return item;
    }

    /** Saved as the editor saves its watermarks; a free user keeps only the default name watermark. */
    @Test
    public void savedNameWatermarksComeBackAndAFreeUserLosesThePremiumOne() {
        Context c = ApplicationProvider.getApplicationContext();
        List<BaseItem> items = Arrays.asList(nameItem(c, 2000, "Ann"), nameItem(c, 2003, "Bob"));
        BaseItemUtils.saveWatermarkDataItems(items);

        ArrayList<WaterMarkSaveItem> saved = WatermarkRepository.INSTANCE.loadSavedItems();
        assertEquals(2, saved.size());
        assertEquals("Bob", saved.get(1).getItemName());

        WatermarkRepository.INSTANCE.refreshAll();
        saved = WatermarkRepository.INSTANCE.loadSavedItems();
        assertEquals(1, saved.size());
        assertEquals(2000, saved.get(0).getWatermarkId());
        assertEquals("Ann", saved.get(0).getItemName());
    }
}
