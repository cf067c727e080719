/*
 * Opens the premium page through its Launcher from a plain host activity, then builds the page
 * from the intent the host recorded so it carries the launcher's extras. After the looper runs, it
 * checks that the content root is bound to AbstractLoadingStubBinding and that the premium dialog
 * is present under its tag. Pressing the dialog's back button must finish the page with
 * RESULT_CANCELED, and IabUtils must still report a non-premium user.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.bravonex.app.R;
import com.bravonex.app.databinding.AbstractLoadingStubBinding;
import com.bravonex.app.iab.IabUtils;

import androidx.databinding.DataBindingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The watermark panel's premium page: opened through its data-bound layout, closing it reports no subscription. */
@RunWith(RobolectricTestRunner.class)
public class MainProcessPremiumDialogActivityTest {

    @Test
    public void watermarkPremiumPageShowsDialogAndBackLeavesUnpaid() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MainProcessPremiumDialogActivity.Launcher.start(host, 7, (byte) 36, (byte) 99, "com.pg.watermark", false);
        MainProcessPremiumDialogActivity page = Robolectric.buildActivity(MainProcessPremiumDialogActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Lets the dialog fragment's pending transaction run so findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertTrue(DataBindingUtil.getBinding(content.getChildAt(0)) instanceof AbstractLoadingStubBinding);

        // The fragment under NewPremiumDlgFragment.TAG is cast to DialogFragment so its view can
        // be reached.
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(NewPremiumDlgFragment.TAG);
        dialog.getView().findViewById(R.id.title_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        // Closing the page without buying must leave the premium state unchanged.
        assertFalse(IabUtils.isPremiumUser());
    }
}
