package com.bravonex.imagelib.filter;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.filter.FilterHelper;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSkyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupViewTest {
    private FilterGroupInfo picked;
    private IFilterInfo pickedFilter;
    private int storeCode;

    @Test
    public void downloadedGroupIsPickedAndItsFilterBuildsTheChain() throws Exception {
        String dir = FilterFileUtils.groupDirectory("film", 3);
        new File(dir).mkdirs();
        StoragePaths.writeText("{\"infos\":[{\"icon\":\"i.png\",\"name\":{\"default\":\"F\"},\"extra\":{\"lookup\":\"l.png\"}}]}", new File(dir, "plugin"), "UTF-8");
        new File(dir, "i.png").createNewFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "l.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FilterGroupList list = new FilterGroupList();
        list.onResult(new JSONObject("{\"packages\":[{\"id\":7,\"name\":\"Film\",\"pkgName\":\"film\",\"version\":3,"
                + "\"path\":\"http://x/film.zip\",\"pkg_size\":1200}]}"), false, true, 1);
        FilterGroupInfo film = list.findGroupById("7");
        FilterGroupManager.getInstance().addResource(film);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FilterGroupView view = new FilterGroupView(activity, new FilterGroupView.FilterActionListener() {
            public void onFilterSelected(FilterGroupInfo g, IFilterInfo f) { picked = g; pickedFilter = f; }
            public void onStoreEntryAction(int code) { storeCode = code; }
        });
        view.refreshGroups(list, null, null, null, null);
        view.performItemClick(null, 0, 0);

        assertSame(film, picked);
        assertNull(pickedFilter);
        IFilterInfo first = picked.getFilterInfoList().get(1);
        view.getFilterSelectListener().onFilterSelected(picked, first);
        assertSame(first, view.getCurrentFilterInfo());

        GPUImageFilterGroup chain = FilterHelper.buildFilter(activity, first, null, 60, null, null, null)
                .createFilter(first, 64, 64, null, true);
        GPUImageFilter last = chain.getFilters().get(chain.getFilters().size() - 1);
        assertTrue(chain.getFilters().size() > 1);
        assertTrue(last instanceof GPUImageOpacityFilter);
        assertEquals(0, storeCode);
    }

    /** A downloaded filter with a hue and a saturation builds its chain with its tone curve once. */
    @Test
    public void aHueFilterAppliesItsToneCurveOnce() throws Exception {
        int curves = 0;
        for (GPUImageFilter f : downloadedFilterChain("tone", 8, "{\"hue\":\"10\",\"saturation\":\"50\"}", 100)) {
            if (f instanceof GPUImageToneCurveFilter) curves++;
        }
        assertEquals(1, curves);
    }

    /** A sky filter below full strength mixes the strength into its own blend once, and adds no opacity to the picture. */
    @Test
    public void aSkyFilterTakesItsStrengthOnce() throws Exception {
        List<GPUImageFilter> chain = downloadedFilterChain("sky", 9, "{\"texture\":\"t.png\",\"temperature\":\"6000\"}", 60);
        assertTrue(chain.get(0) instanceof GPUImageSkyBlendFilter);
        for (GPUImageFilter f : chain) assertFalse(f instanceof GPUImageOpacityFilter);
    }

    /** The chain, at the given strength, of the one filter (with the given extra) of a group installed as pkgName with the given id. */
    private static List<GPUImageFilter> downloadedFilterChain(String pkgName, int id, String extra, int strength) throws Exception {
        String dir = FilterFileUtils.groupDirectory(pkgName, 1);
        new File(dir).mkdirs();
        StoragePaths.writeText("{\"infos\":[{\"icon\":\"i.png\",\"name\":{\"default\":\"F\"},\"extra\":" + extra + "}]}", new File(dir, "plugin"), "UTF-8");
        new File(dir, "i.png").createNewFile();
        FilterGroupList list = new FilterGroupList();
        list.onResult(new JSONObject("{\"packages\":[{\"id\":" + id + ",\"name\":\"" + pkgName + "\",\"pkgName\":\"" + pkgName + "\",\"version\":1,"
                + "\"path\":\"http://x/" + pkgName + ".zip\",\"pkg_size\":1200}]}"), false, true, 1);
        IFilterInfo filter = FilterFileUtils.loadInfos(list.findGroupById(String.valueOf(id)))[1];
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        return FilterHelper.buildFilter(activity, filter, null, strength, null, null, null).createFilter(filter, 64, 64, null, true).getFilters();
    }
}
