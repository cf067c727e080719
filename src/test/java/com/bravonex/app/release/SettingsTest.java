/*
 * Tests reach the settings screens and check two things: that Terms starts the Eula activity, and
 * that confirming the cache dialog deletes a file planted in the app's cache directory, also after
 * the screen is recreated. next follows the intent a screen last started, checks its target class
 * and builds that activity from it, so each screen is opened the way the previous one opened it.
 * The cache size label is filled in some time after the screen opens, so tests wait for it before
 * tapping.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.Eula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Settings from the home screen: the terms of use, and cleaning the cache after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Pops the next started intent from the source activity's shadow and checks its target class
     * by name. It then builds and sets up that activity with the very same intent; if nothing was
     * started, the intent is null and the assertion line throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The cache's confirm open when the screen is recreated (a rotation): its OK still clears the cache. */
    @Test
    public void theCacheConfirmClearsAfterTheScreenIsRecreated() throws Exception {
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.jpg");
        // 4096 bytes gives the cache a nonzero size for the screen to show.
        Files.write(junk.toPath(), new byte[4096]);
        ActivityController<CleanCacheActivity> clean = Robolectric.buildActivity(CleanCacheActivity.class).setup();
        TextView size = clean.get().findViewById(R.id.item_cache).findViewById(R.id.preference_widget_text);
        EditorSaveTest.await(() -> size.getText().length() > 0);
        EditorSaveTest.tap(clean.get().findViewById(R.id.item_cache));
        // Recreates the activity while the confirm dialog is up; the idle lets the recreated
        // screen bring its dialog back before the latest dialog's OK is tapped.
        clean.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        EditorSaveTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(junk.exists());
    }

    @Test
    public void settingsShowTheTermsAndCleanTheCache() throws Exception {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openSettings(false);
        Preference settings = next(home, Preference.class);
        settings.findViewById(R.id.pref_terms).performClick();
        assertEquals(Eula.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        File junk = new File(settings.getCacheDir(), "thumb.jpg");
        Files.write(junk.toPath(), new byte[4096]);
        settings.findViewById(R.id.pref_clean_cache).performClick();
        CleanCacheActivity clean = next(settings, CleanCacheActivity.class);
        TextView size = clean.findViewById(R.id.item_cache).findViewById(R.id.preference_widget_text);
        // Polls up to 300 times at 10 ms, about 3 s, for the size text, idling the main looper so
        // its result can be posted.
        for (int i = 0; i < 300 && size.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(size.getText().length() > 0);

        clean.findViewById(R.id.item_cache).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(junk.exists());
    }
}
