package com.bravonex.baselib.dialogs;

import static com.bravonex.app.release.EditorSaveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.baselib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The template dialogs, shown from their builders and rebuilt with the screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogTemplatesTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's state saved with the dialog in it and the app's process gone: the screen rebuilt from it. */
    private static FragmentActivity rebuiltAfterProcessDeath(ActivityController<FragmentActivity> controller) {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        FragmentActivity again = Robolectric.buildActivity(FragmentActivity.class).setup(state).get();
        idle();
        return again;
    }

    @Test
    public void template07RebuiltAfterProcessDeathIsClosed() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new DialogTemplate07B.Builder().setTitleRes(R.string.base_ok).setCtaButton(R.string.base_ok, null)
                .show(controller.get().getSupportFragmentManager(), "07");
        idle();
        assertNull(rebuiltAfterProcessDeath(controller).getSupportFragmentManager().findFragmentByTag("07"));
    }

    @Test
    public void template08IsClosedWhenTheScreenTurns() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new DialogTemplate08.Template08Builder().setDescription("Failed").setPositive(R.string.base_ok, null)
                .show(controller.get().getSupportFragmentManager(), "08");
        idle();
        controller.recreate();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("08"));
    }

    @Test
    public void template01ShowsItsConfigAndReportsItsButton() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Integer> taps = new ArrayList<>();
        DialogTemplate01 dialog = DialogTemplate01.Companion.newInstance(new DialogTemplate01.DialogConfig(0, R.string.base_ok,
                0, R.string.cancel, R.string.base_ok, (d, which) -> taps.add(which), null, null, null));
        dialog.show(activity.getSupportFragmentManager(), "01");
        idle();
        assertEquals("OK", ((TextView) dialog.requireView().findViewById(R.id.title)).getText().toString());
        tap(dialog.requireView().findViewById(R.id.cta_btn));
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), taps);
    }
}
