/*
 * Robolectric tests open the premium subscription dialogs, the member detail dialog and the
 * subscription details page the way the program opens them, for a user who has not paid. They
 * check what each one shows, which dialog fragment is chosen, and that closing or a failed
 * purchase leaves IabUtils reporting no premium. Show calls only queue fragment transactions, so
 * every test idles the paused main looper before looking a fragment up by its tag. One test runs
 * the dialog's shipped HTML script in a JavaScript engine against the dialog's real bridge object.
 * Another switches the dialog kind through a cloud config file.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;
import com.bravonex.app.dialog.PremiumDetailDialog;
import com.bravonex.app.iab.IabUtils;

import com.base.cube.deepcloudconfig.CloudConfigCache;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 25: the premium dialog and the member detail pages, opened as the program opens them, for an unpaid user. */
@RunWith(RobolectricTestRunner.class)
public class PremiumDialogsTest {

    /**
     * Runs every task already due on the paused main looper; dialogs shown with show calls are
     * added only when this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void premiumDialogOpensFromEditorPageAndClosingKeepsItLocked() {
        // SubscriptionDetailsActivity serves as the ParentActivity whose showPremiumDialog is
        // called.
        ParentActivity page = Robolectric.buildActivity(SubscriptionDetailsActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        // The listener records its callbacks in order, so the assertion below shows that back
        // produced a dismiss and no subscription callback.
        page.showPremiumDialog((byte) 3, (byte) 6, "watermark", new PremiumDialogManager.PremiumDialogListener() {
            public void OnSubScribeSuccess() { events.add("subscribed"); }
            public void onDialogDismiss() { events.add("dismissed"); }
        });
        idle();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(NewPremiumDlgFragment.TAG);
        dialog.getView().findViewById(R.id.title_back).performClick();
        idle();
        assertEquals(List.of("dismissed"), events);
        assertFalse(IabUtils.isPremiumUser());
    }

    @Test
    public void defaultDialogShowsShippedPlansPageAndAPlanTapStaysUnpaid() throws Exception {
        ParentActivity page = Robolectric.buildActivity(SubscriptionDetailsActivity.class).setup().get();
        page.showPremiumDialog((byte) 3, (byte) 6, "watermark");
        idle();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(NewPremiumDlgFragment.TAG);
        WebView web = null;
        // Polls up to 200 times at 10 ms, about 2 s, idling each time, until the web view exists
        // and has a loaded URL. If it never does, web stays null and the next line fails.
        for (int i = 0; i < 200 && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
            idle();
            Thread.sleep(10);
            web = dialog.getView() == null ? null : dialog.getView().findViewById(R.id.premium_webview);
        }
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/premium.html", url);
        String html;
        // Strips the asset URL prefix to leave the asset path that AssetManager.open expects.
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("com.elmevia.collagemaker.annual") && html.contains("com.elmevia.collagemaker.monthly"));
        assertTrue(html.contains("pgClient.notifyPurchaseResult(2)"));
        // The page's script, run against the dialog's bridge, writes each plan's store price.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            // Level -1 makes the engine interpret the script instead of compiling it to bytecode.
            js.setOptimizationLevel(-1);
            org.mozilla.javascript.Scriptable scope = js.initStandardObjects();
            org.mozilla.javascript.ScriptableObject.putProperty(scope, "pgClient",
                    org.mozilla.javascript.Context.javaToJS(shadowOf(web).getJavascriptInterface("pgClient"), scope));
            // A fake document whose getElementById records each requested element in shown under
            // its id, followed by the body of the page's first script block. The offset 8 skips
            // the eight characters of the opening script tag.
            String script = "var shown = {}, document = {getElementById: function (id) { return shown[id] = {}; }};"
                    + html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
            js.evaluateString(scope, script, "premium.html", 1, null);
            assertEquals("$29.99 / year, $3.99 / month", org.mozilla.javascript.Context.toString(
                    js.evaluateString(scope, "shown.year.textContent + ', ' + shown.month.textContent", "check", 1, null)));
            // A store price of 4.50 keeps both decimals.
            js.evaluateString(scope, "var bridge = pgClient; pgClient = {getBindParams: function () {"
                    + " var p = JSON.parse(bridge.getBindParams()); p.priceForMonth = 4.5; return JSON.stringify(p); }};" + script, "premium.html", 1, null);
            assertEquals("$4.50 / month", org.mozilla.javascript.Context.toString(js.evaluateString(scope, "shown.month.textContent", "check", 1, null)));
        } finally {
            org.mozilla.javascript.Context.exit();
        }

        // Clears the log so the search below only sees lines written by this purchase attempt.
        ShadowLog.clear();
        ((NewPremiumDlgFragment.PremiumJsBridge) shadowOf(web).getJavascriptInterface("pgClient")).notifyPurchaseResult(2);
        // Polls up to about 2 s for the error dialog that a purchase attempt which does not
        // complete brings up.
        for (int i = 0; i < 200 && page.getSupportFragmentManager().findFragmentByTag("PremiumDlgError") == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // A log line for the annual plan's purchase shows that the tap reached the purchase path.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("purchase com.elmevia.collagemaker.annual")));
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("PremiumDlgError").isAdded());
        assertFalse(IabUtils.isPremiumUser());
    }

    @Test
    public void legacyConfigPicksOlderDialogAndPromoPicksCustom() throws Exception {
        // The config entry's key_value is itself a JSON string, escaped twice, that sets
        // legacy_premium_dialog to "1" in the premiumplan section. Once it is applied, the file is
        // overwritten with an empty data list for later.
        File config = File.createTempFile("cloudmsgadv", ".json");
        Files.write(config.toPath(), ("{\"data\":[{\"func_type\":3,\"section\":\"premiumplan\","
                + "\"key_value\":\"{\\\"legacy_premium_dialog\\\":\\\"1\\\"}\"}]}").getBytes());
        CloudConfigCache.getInstance().applyConfigFile(config.getPath());
        Files.write(config.toPath(), "{\"data\":[]}".getBytes());
        ParentActivity page = Robolectric.buildActivity(SubscriptionDetailsActivity.class).setup().get();
        page.showPremiumDialog((byte) 3, (byte) 6, "layout");
        // The second request goes straight through the manager with its own arguments, and the
        // assertions below expect the custom dialog fragment from it.
        PremiumDialogManager.INSTANCE.showPremiumDialog((byte) 3, (byte) 6, "layout", null, true,
                page.getSupportFragmentManager(), 3);
        // The empty file is applied while both transactions are still pending. The assertions
        // therefore show that the dialog kind chosen at each call stands, even though the config
        // changes before the fragments are added.
        CloudConfigCache.getInstance().applyConfigFile(config.getPath());
        idle();
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("PremiumDlgFragment").isAdded());
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("CustomPremiumDlgFragment").isAdded());
        assertNull(page.getSupportFragmentManager().findFragmentByTag(NewPremiumDlgFragment.TAG));
        assertFalse(IabUtils.isPremiumUser());
    }

    @Test
    public void memberDetailOffersToJoinForUnpaidUserAndCloses() {
        FragmentActivity profile = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new PremiumDetailDialog().show(profile.getSupportFragmentManager(), "PremiumDetailDialog");
        idle();
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("PremiumDetailDialog");
        TextView plan = dialog.getView().findViewById(R.id.tvPlanType);
        // For an unpaid user the plan line shows the join title, not a plan name.
        assertEquals(profile.getString(R.string.setting_premium_plan_join_premiumplan_title), plan.getText().toString());

        dialog.getView().findViewById(R.id.iconfont_close).performClick();
        idle();
        // After close and an idle, the dialog is removed from the manager, not just hidden.
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("PremiumDetailDialog"));
    }

    @Test
    public void subscriptionDetailsShowsTermsAndBackCloses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // launch only records an intent on the host's shadow; building the page from that intent
        // tests exactly what launch sends.
        SubscriptionDetailsActivity.launch(host);
        SubscriptionDetailsActivity page = Robolectric.buildActivity(SubscriptionDetailsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        CharSequence terms = ((TextView) page.findViewById(R.id.subscription_detail_content)).getText();
        assertFalse(TextUtils.isEmpty(terms));
        page.findViewById(R.id.backBtn).performClick();
        // The back button finishes the page instead of navigating inside it.
        assertTrue(page.isFinishing());
    }
}
