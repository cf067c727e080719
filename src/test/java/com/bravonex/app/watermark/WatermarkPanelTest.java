/*
 * Hosts FragmentWatermark in a bare FragmentActivity and checks that its watermarks list shows one
 * row per social item the repository holds.
 */
package com.bravonex.app.watermark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.watermark.repo.WatermarkRepository;
import com.bravonex.app.watermark.ui.FragmentWatermark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatermarkPanelTest {

    /** The panel opens on the social tab and lists the social watermarks. */
    @Test
    public void panelOpensOnTheSocialWatermarks() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FragmentWatermark.newInstance(4096)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.watermarks);
        assertEquals(WatermarkRepository.INSTANCE.getSocialItems().size(), list.getAdapter().getItemCount());
    }
}
