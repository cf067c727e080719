/*
 * Exercises the overlay service twice: once started from the switch on the debug activity's second
 * tab, once started directly. The service adds its views through WindowManager, which
 * ShadowWindowManagerImpl records, so the tests reach the overlay as the last recorded view.
 * Clicking or tapping that view puts a panel in its place. The panel lists events sent through
 * InfocReporter and takes key input in its search field.
 */
package com.bravonex.xiaoyunkong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.baselib.R;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.baselib.stats.InfocReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XiaoMaiDianServiceTest {
    @Test
    public void overlayListsReportedEvents() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes Settings.canDrawOverlays report true for the activity and the service.
        ShadowSettings.setCanDrawOverlays(true);
        XiaoYunKongActivity activity = Robolectric.buildActivity(XiaoYunKongActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // Applies the page change before the second page's switch is toggled.
        shadowOf(Looper.getMainLooper()).idle();
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        // Checking the switch only records a start request, so the service is then built by hand
        // from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XiaoMaiDianService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(XiaoMaiDianService.class, started).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The view count before the click; it is the same afterwards while the last view now holds
        // the list, so the click swaps the button for the panel.
        int before = views.size();
        views.get(before - 1).performClick();
        // Reported after the panel is open; the looper idle then delivers it to the list.
        InfocReporter.report("grid_overlay_event", "a=1", false);
        shadowOf(Looper.getMainLooper()).idle();
        views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(before, views.size());
        RecyclerView list = views.get(before - 1).findViewById(R.id.list);
        // measure(0, 0) is UNSPECIFIED; the explicit layout gives the RecyclerView room to bind
        // its first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Exactly one row, the report made above, matched by its event name in the title.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString().contains("grid_overlay_event"));
    }

    @Test
    public void theBackspaceKeyReachesThePanelsSearchField() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<XiaoMaiDianService> service = Robolectric.buildService(XiaoMaiDianService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        try {
            // The panel opened by this tap becomes the last recorded window view.
            EditorSaveTest.tap(wm.getViews().get(wm.getViews().size() - 1));
            View panel = wm.getViews().get(wm.getViews().size() - 1);
            EditText name = panel.findViewById(R.id.table_name);
            name.setText("ab");
            // Focus and a caret after "b" make DEL act on this field, leaving "a".
            name.requestFocus();
            name.setSelection(2);
            // Both key events go to the panel root rather than the field, so the check covers the
            // key travelling from the window view into the focused EditText.
            panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            assertEquals("a", name.getText().toString());
        } finally {
            // Its panel reads the shared EventBus until the service ends.
            service.destroy();
        }
    }
}
