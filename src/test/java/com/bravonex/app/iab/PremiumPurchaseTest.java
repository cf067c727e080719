/*
 * Runs PurchasePresenter's setup, inventory query and purchase against PlayStoreStandIn. Each view
 * callback is recorded as a string in events, and the main looper is pumped until enough events
 * have arrived. One test leaves purchases unconfirmed and expects an error with premium still
 * locked. The other confirms purchases and expects both IabManager and PremiumService to report
 * the yearly subscription.
 */
package com.bravonex.app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.bravonex.app.iab.cache.BillingPresenter;
import com.bravonex.app.iab.cache.PurchasePresenter;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.baselib.common.TaskQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The premium purchase as the premium dialogs drive it: PurchasePresenter against the Play store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseTest {
    /**
     * SKU of the annual plan, used both for the inventory price and for the purchase.
     */
    private static final String ANNUAL = "com.elmevia.collagemaker.annual";
    /**
     * Callback events in arrival order; settle counts them and the assertions read them by index.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Purchase handed to onPurchaseFinished; null until that callback runs.
     */
    private Purchase finished;

    private final BillingPresenter.ViewCallback view = new BillingPresenter.ViewCallback() {
        public void onSetupSuccess() { events.add("setup"); }
        public void onSetupFailure() { events.add("setupFailed"); }
        public void onLoadingChanged(boolean isLoading) { }
        // The error code is appended, so a code of 1 is recorded as "error1".
        public void onPurchaseError(int errorCode, IabResult result) { events.add("error" + errorCode); }
        public void onPurchaseFinished(IabResult result, Purchase purchase) { finished = purchase; events.add("finished"); }
        public void onPurchaseCompleted(IabResult result, Purchase purchase, int a, int b) { events.add("completed"); }
        public void onProductReady(Purchase purchase, int a, int b) { events.add("ready"); }
    };

    @After
    public void resetStore() {
        // Returns PlayStoreStandIn to its starting state after every test.
        PlayStoreStandIn.reset();
    }

    /**
     * Pumps the main looper with a 10 ms sleep per round until expectedEvents events exist or 200
     * rounds (about 2 s of sleep) have passed. A timeout does not fail here; it falls to the
     * callers' assertions.
     */
    private void settle(int expectedEvents) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < expectedEvents; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Every test needs this step first: build an activity-backed presenter with a new TaskQueue,
     * start setup, and wait for the first event, which must be setup success.
     */
    private PurchasePresenter setUp() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchasePresenter presenter = new PurchasePresenter(activity, view, new TaskQueue());
        presenter.startSetup();
        settle(1);
        assertEquals("setup", events.get(0));
        return presenter;
    }

    @Test
    public void unpaidStoreShowsPlansAndKeepsPremiumLocked() throws Exception {
        PurchasePresenter presenter = setUp();
        // Queries every known SKU; the annual plan must be priced at $29.99, and no yearly
        // subscription may be owned yet.
        Inventory inv = presenter.queryInventory(SkuLists.INSTANCE.getAllSkus(), null);
        assertEquals("$29.99", inv.getSkuDetails(ANNUAL).getPrice());
        assertFalse(IabUtils.hasYearlySubscription(inv));

        // With purchases unconfirmed, the second event must be onPurchaseError with code 1.
        presenter.purchase(ANNUAL);
        settle(2);
        assertEquals("error1", events.get(1));
        // settle(3) gives the refresh up to about 2 s; afterwards premium must be off and still
        // required.
        IabManager.getInstance().refreshPurchases();
        settle(3);
        assertFalse(IabManager.getInstance().getPremiumPayInfo().isPremium());
        assertTrue(IabManager.getInstance().getPremiumPayInfo().isPremiumRequired());
    }

    @Test
    public void purchaseConfirmedByStoreTurnsPremiumOn() throws Exception {
        PurchasePresenter presenter = setUp();
        // With purchases confirmed, the same purchase ends in onPurchaseFinished carrying the
        // annual SKU.
        PlayStoreStandIn.confirmPurchasesForTest(true);
        presenter.purchase(ANNUAL);
        settle(2);
        assertEquals("finished", events.get(1));
        assertNotNull(finished);
        assertEquals(ANNUAL, finished.getSku());

        IabManager.getInstance().refreshPurchases();
        // The refresh completes asynchronously, so this polls up to 100 rounds of 10 ms until the
        // pay info reports premium.
        for (int i = 0; i < 100 && !IabManager.getInstance().getPremiumPayInfo().isPremium(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // PremiumService must agree: premium on, a yearly subscriber, and the annual SKU as its
        // current purchase.
        IabManager.PremiumPayInfo info = PremiumService.getIns().getPremiumPayInfo();
        assertTrue(info.isPremium());
        assertTrue(info.isYearlySubscriber());
        assertEquals(ANNUAL, PremiumService.getIns().getCurrentPurchase().getSku());
    }
}
