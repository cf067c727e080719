/*
 * Checks that a filter chosen in the editor's filter panel is applied to every selected photo at
 * the strength set on the bar, and that it survives into saving. The first test loads two red PNGs
 * into ImageContainer and opens EditorActivity with its filter fragment. It picks the group with
 * id 1, the filter at position 2 and a strength of 40, then checks each image, the global filter
 * and the processor's GPU chain. It finishes by saving and waiting for the share screen. The
 * second test checks that HListView ignores a tap that lands while the strip is scrolling.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.filter.FilterHelper;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.FilterDetailView;
import com.bravonex.imagelib.filter.FilterGroupView;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFilterPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFilterPickedInThePanelGoesOnEveryPhotoAtTheBarsStrength() throws Exception {
        // Real PNG files are written because EditImage is built from a file path.
        EditImage[] images = new EditImage[2];
        for (int i = 0; i < 2; i++) {
            Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.RED);
            File f = tmp.newFile("p" + i + ".png");
            try (FileOutputStream os = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            images[i] = new EditImage(f.getAbsolutePath());
        }
        ImageContainer.getInstance().setImages(images);
        // AppConfig.mode is static, so it is reset to 0 here, before the editor is built, rather
        // than inherited from another test.
        AppConfig.mode = 0;
        Context context = ApplicationProvider.getApplicationContext();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(context, EditorActivity.class)).setup().get();
        editor.findViewById(R.id.editor_filter).performClick();
        // Lets the filter fragment attach so findFragment returns it with a view.
        ShadowLooper.idleMainLooper();
        ViewGroup panel = (ViewGroup) editor.findFragment("FragmentPhotoFilter").requireView();
        // Assumes the panel's child order: the detail view first, the group list second.
        FilterDetailView detail = (FilterDetailView) panel.getChildAt(0);
        FilterGroupView groups = (FilterGroupView) panel.getChildAt(1);

        int group = 0;
        while (((FilterGroupInfo) groups.getAdapter().getItem(group)).getId() != 1) group++;
        // Tapping a group must swap the panel to the detail view and hide the group list.
        groups.performItemClick(null, group, 0);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.GONE, groups.getVisibility());

        HListView filters = (HListView) ((ViewGroup) detail.findViewById(0x1001)).getChildAt(1);
        // The item at position 2 is read before the click so its filter id can be compared
        // afterwards.
        IFilterInfo picked = (IFilterInfo) filters.getAdapter().getItem(2);
        filters.performItemClick(filters.getAdapter().getView(2, null, filters), 2, 0);
        // The row is rebuilt after the click to read its state: the picked filter's icon
        // background must be the blue color.
        View row = filters.getAdapter().getView(2, null, filters);
        assertEquals(editor.getColor(com.bravonex.imagelib.R.color.blue), ((ColorDrawable) row.findViewById(R.id.filter_icon).getBackground()).getColor());
        SeekBar bar = detail.findViewById(R.id.photocolor_seek_bar);
        bar.setProgress(40);
        // setProgress alone does not fire onStopTrackingTouch, so the test calls it directly, as
        // releasing the thumb would, to apply 40.
        detail.onStopTrackingTouch(bar);

        for (EditImage image : editor.selectedImages) {
            assertEquals(1, image.getFilterGroup().getId());
            assertEquals(picked.getFilterId(), image.getFilterInfo().getFilterId());
            assertEquals(40, image.filterAlphaProgress);
        }
        assertEquals(picked.getFilterId(), ImageContainer.getInstance().getGlobalFilterInfo().getFilterId());
        // The chain the save renders the filter with: its creator's filters, not the plain (identity) one.
        FilterManager manager = FilterHelper.createProcessor(editor, editor.selectedImages[0]).getFilterManager();
        boolean filtered = false;
        for (GPUImageFilter f : manager.createFilter(manager.getFilterInfo(), 40, 40, manager.getAdjustParams(), true).getFilters()) {
            // Counts as filtered only when some filter in the chain is neither the plain
            // GPUImageFilter nor an opacity filter.
            filtered |= f.getClass() != GPUImageFilter.class && !(f instanceof GPUImageOpacityFilter);
        }
        assertTrue(filtered);
        // GL is absent here: the filtered photos are saved as they are.
        editor.onSaveClicked(false);
        // Waits until the editor has started its next activity, which must carry the share_info
        // extra.
        EditorSaveTest.await(() -> org.robolectric.Shadows.shadowOf(editor).peekNextStartedActivity() != null);
        assertTrue(org.robolectric.Shadows.shadowOf(editor).getNextStartedActivity().hasExtra("share_info"));
    }

    /** A tap that stops the filter bar's scroll picks no filter. */
    @Test
    public void aTapThatStopsTheBarsScrollPicksNothing() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        HListView bar = new HListView(activity);
        // Thirty rows make the strip long enough to scroll.
        String[] names = new String[30];
        java.util.Arrays.fill(names, "filter");
        bar.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        int[] picked = {-1};
        bar.setOnItemClickListener((parent, view, position, id) -> picked[0] = position);
        activity.setContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        ShadowLooper.idleMainLooper();
        // Starts a scroll towards the last item, and the tap lands at the strip's centre while
        // that scroll is running.
        bar.scrollToItem(29);
        EditorSaveTest.tap(bar, bar.getWidth() / 2f, 10);
        // Still -1 means the click listener was never called.
        assertEquals(-1, picked[0]);
    }
}
