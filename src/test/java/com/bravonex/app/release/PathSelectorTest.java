/*
 * Checks that choosing a folder in PathSelector both returns it and stores it as the save path.
 * The test points the save path at a temporary root that holds a "Pictures" folder, and opens the
 * selector. It finds that folder's row in the list, clicks it, and presses the confirm button. The
 * result code, the "path" extra and PathUtil's stored value must all equal the folder's absolute
 * path.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PathSelectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void choosingAFolderKeepsItAsSavePath() throws Exception {
        File root = tmp.getRoot();
        new File(root, "Pictures").mkdir();
        // Starting at the temp root makes the list show its "Pictures" subfolder.
        PathUtil.setSavePath(ApplicationProvider.getApplicationContext(), root.getAbsolutePath());
        ActivityController<PathSelector> c = Robolectric.buildActivity(PathSelector.class, new Intent()).setup();
        PathSelector activity = c.get();
        // Relies on the selector's layout order: a LinearLayout whose child 1 is the folder list
        // and child 2 the confirm button.
        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) content.getChildAt(1);
        // Scans the adapter for the row labelled "Pictures" and keeps its position.
        int pictures = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Pictures".equals(list.getAdapter().getItem(i))) pictures = i;
        }
        list.performItemClick(null, pictures, pictures);
        ((Button) content.getChildAt(2)).performClick();

        String chosen = new File(root, "Pictures").getAbsolutePath();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(chosen, Shadows.shadowOf(activity).getResultIntent().getStringExtra("path"));
        // The choice must also be persisted, not only handed back in the result.
        assertEquals(chosen, PathUtil.getSavePath(activity));
    }
}
