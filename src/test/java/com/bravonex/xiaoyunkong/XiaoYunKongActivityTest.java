/*
 * Opens the debug activity against preferences from PreferenceProvider. A single stored entry must
 * appear as the only config row beside two tabs, and saving with no key must write nothing.
 */
package com.bravonex.xiaoyunkong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.baselib.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XiaoYunKongActivityTest {
    @Test
    public void debugScreenListsTabsAndConfig() {
        // commit() writes synchronously, so the entry exists before the activity reads the
        // preferences; it is the one row the list must show.
        PreferenceProvider.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ad_switch", 1).commit();
        XiaoYunKongActivity activity = Robolectric.buildActivity(XiaoYunKongActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), XiaoYunKongActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("小雲控", tabs.getTabAt(0).getText().toString());
        assertEquals("小埋點", tabs.getTabAt(1).getText().toString());
        RecyclerView list = activity.findViewById(R.id.list);
        // Measuring and laying out the RecyclerView gives it a size, so it binds row 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ad_switch", ((TextView) list.getChildAt(0).findViewById(R.id.key)).getText().toString());
    }

    @Test
    public void saveWithoutAKeyStoresNothing() {
        XiaoYunKongActivity activity = Robolectric.buildActivity(XiaoYunKongActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.new_value)).setText("5");
        EditorSaveTest.tap(activity.findViewById(R.id.button));
        // No entry under the empty key shows the save was skipped.
        assertFalse(PreferenceProvider.INSTANCE.getPreferences(activity).contains(""));
    }
}
