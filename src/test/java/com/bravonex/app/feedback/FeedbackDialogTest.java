/*
 * Verifies that FeedbackDialog's confirm button is refused until an item is ticked, and that
 * confirming then closes the dialog while the host activity keeps running.
 */
package com.bravonex.app.feedback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravonex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

    @Test
    public void confirmIsRefusedUntilAnItemIsTicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedbackDialog dialog = new FeedbackDialog(activity);
        dialog.show();

        // With nothing ticked the click must leave the dialog showing.
        dialog.findViewById(R.id.button1).performClick();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.item3).performClick();
        dialog.findViewById(R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        // Confirming dismisses the dialog only; the host is not asked to finish.
        assertFalse(activity.isFinishing());
    }
}
