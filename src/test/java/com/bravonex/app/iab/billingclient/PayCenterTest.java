/*
 * Opens the pay centre through JoymePayCenterHelper with a fake logged-in profile, one payment
 * method and a price for the annual SKU. The started intent is replayed into
 * JoymePayCenterActivity and the confirm button is pressed. The callback must report a refusal
 * with no purchase, and the screen must finish.
 */
package com.bravonex.app.iab.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.api.Purchase;
import com.bravonex.app.iab.api.SkuDetails;
import com.bravonex.baselib.sns.login.IUserSnsProfile;
import com.bravonex.baselib.sns.login.Injector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The WeChat/Alipay pay centre, opened the way the billing flow opens it; WeChat is not installed here. */
@RunWith(RobolectricTestRunner.class)
public class PayCenterTest {
    /**
     * Annual SKU; the key of the price map and the SKU being bought.
     */
    private static final String ANNUAL = "com.elmevia.collagemaker.annual";

    @After
    public void reset() {
        // The profile and the payment list are process-wide singletons, so both are cleared after
        // the test.
        Injector.getInstance().setProfile(null);
        JmPayCenterDataSource.INSTANCE.getPaymentList().clear();
    }

    @Test
    public void payCentreRefusesWithoutPaidAnswer() throws Exception {
        // Logged in as user 7 with token "token" and not premium.
        Injector.getInstance().setProfile(new IUserSnsProfile() {
            public long getUserId() { return 7; }
            public String getAccessToken() { return "token"; }
            public boolean isLoggedIn() { return true; }
            public boolean isPremium() { return false; }
        });
        // WeChat Pay, id "431", is the only payment method offered.
        JmPayCenterDataSource.INSTANCE.getPaymentList().add(new JmPayment("431", "WeChat Pay", 0, Collections.emptyList(), ""));
        HashMap<String, SkuDetails> prices = new HashMap<>();
        // The title "¥98.00" is what the price text must show.
        prices.put(ANNUAL, new SkuDetails() {
            public String getSku() { return ANNUAL; }
            public String getTitle() { return "¥98.00"; }
            public long getPrice() { return 98_000_000L; }
            public int getType() { return 0; }
        });
        List<IabResult> results = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback collects every result and purchase; the helper is expected to start the pay
        // screen from the host activity.
        new JoymePayCenterHelper().launchSubscriptionPurchase(host, ANNUAL, null, 1,
                (r, p) -> { results.add(r); purchases.add(p); }, null, prices);

        // The intent started by the helper is replayed into a full Robolectric build of the pay
        // screen.
        JoymePayCenterActivity pay = Robolectric.buildActivity(JoymePayCenterActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("¥98.00", ((TextView) pay.findViewById(R.id.all_price_text)).getText().toString());
        pay.findViewById(R.id.subscription_confrim_btn).performClick();
        // Up to 200 rounds of looper idle plus a 10 ms sleep, until the callback has fired.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle drains work queued alongside the callback before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal arrives as response 210000 with a null purchase.
        assertEquals(210000, results.get(0).getResponse());
        assertNull(purchases.get(0));
        assertTrue(pay.isFinishing());
    }
}
