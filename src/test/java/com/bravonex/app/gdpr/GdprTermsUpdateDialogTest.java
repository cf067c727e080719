/*
 * Under a German default locale, GdprDialogFactory must return a GdprTermsUpdateDialog. Once it is
 * shown, its title view must follow the step pager, with a separate title string for page 0 and
 * page 1. The default locale is restored after each test.
 */
package com.bravonex.app.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GdprTermsUpdateDialogTest {
    /**
     * Captured when the test instance is built, before any test changes it, so restoreLocale can
     * put back the runner's own default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void eeaTermsDialogTitlesEachPage() {
        // With this locale the factory is expected to pick GdprTermsUpdateDialog, which the
        // instanceof check confirms.
        Locale.setDefault(Locale.GERMANY);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AbstractGdprTermsUpdateDialog dialog = GdprDialogFactory.Companion.create(activity);
        assertTrue(dialog instanceof GdprTermsUpdateDialog);
        dialog.show(activity, dialog);
        // Idling the main looper runs the fragment transaction started by show(), so requireView()
        // has a view to return.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = dialog.requireView().findViewById(R.id.gdpr_title);
        assertEquals(activity.getString(R.string.gdpr_terms_update_title1), title.getText().toString());
        ((ViewPager) dialog.requireView().findViewById(R.id.gdpr_step_pager)).setCurrentItem(1);
        assertEquals(activity.getString(R.string.gdpr_terms_update_title2), title.getText().toString());
    }
}
