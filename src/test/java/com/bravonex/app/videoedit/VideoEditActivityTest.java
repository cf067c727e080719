package com.bravonex.app.videoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMissingClipShowsTheErrorDialogWhichLeavesForThePicker() {
        Intent intent = new Intent().putExtra("image_path", "/sdcard/missing.mp4");
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bravonex.app.release.ImageSelector", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The tool bar's Ratio (its second tool) opens the ratio panel with the clip's ratio list. */
    @Test
    public void ratioToolOpensTheRatioPanel() throws Exception {
        Intent intent = new Intent().putExtra("image_path", tmp.newFile("clip.mp4").getPath());
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tools = activity.findFragment("first_level").requireView().findViewById(R.id.item_list);
        tools.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tools.layout(0, 0, 4000, 200);
        tools.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment panel = activity.findFragment("second_level");
        assertTrue(panel instanceof FragmentVideoEditProportion);
        assertNotNull(panel.requireView().findViewById(R.id.item_list));
    }
}
