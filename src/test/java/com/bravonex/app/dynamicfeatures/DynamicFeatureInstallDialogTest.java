package com.bravonex.app.dynamicfeatures;

import static com.bravonex.app.release.EditorSaveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The install offer for a feature delivered on demand. */
@RunWith(RobolectricTestRunner.class)
public class DynamicFeatureInstallDialogTest {
    @Test
    public void the3dCardFeatureIsOfferedForInstall() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DynamicFeatureInstallDialog dialog = new DynamicFeatureInstallDialog();
        Bundle args = new Bundle();
        args.putString("feature_name", "Card3D");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "install");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.getDialog().isShowing());
        TextView title = dialog.requireView().findViewById(R.id.title);
        assertEquals(activity.getString(R.string.function_name_3dcard), title.getText().toString());
    }

    @Test
    public void laterTellsTheCallerTheOfferWasDismissed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DynamicFeatureInstallDialog dialog = new DynamicFeatureInstallDialog();
        Bundle args = new Bundle();
        args.putString("feature_name", "Card3D");
        dialog.setArguments(args);
        List<String> events = new ArrayList<>();
        dialog.setDismissListener(() -> events.add("dismissed"));
        dialog.show(activity.getSupportFragmentManager(), "install");
        shadowOf(Looper.getMainLooper()).idle();

        tap(dialog.requireView().findViewById(R.id.btn_later));
        assertEquals(List.of("dismissed"), events);
    }
}
