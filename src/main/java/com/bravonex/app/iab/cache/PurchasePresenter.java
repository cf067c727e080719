/*
 * Runs subscription and one-time purchases over a BillingHelper. startSetup creates and connects
 * the helper. purchase and purchaseSingle then check state, query the owned inventory, and either
 * report an existing purchase or launch a purchase flow. The flags busy, blocked, setupDone and
 * purchaseInProgress gate every entry point. pendingSku carries the requested SKU from the call
 * into the inventory and purchase callbacks. Most callbacks reach the presenter through weak
 * references, and detachListener disposes the helper on an io thread.
 */
package com.bravonex.app.iab.cache;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.IabException;
import com.bravonex.app.iab.factory.BillingHelperFactory;
import com.bravonex.app.iab.helper.BillingHelper;
import com.bravonex.app.iab.helper.ClientBillingHelper;
import com.bravonex.app.iab.helper.IabBillingHelper;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.app.iab.purchase.PurchaseFinishedListener;
import com.bravonex.app.iab.purchase.QueryInventoryListener;
import com.bravonex.app.iab.purchase.SetupFinishedListener;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.InstallHelper;
import com.bravonex.baselib.common.TaskQueue;
import com.bravonex.baselib.util.CrashlyticsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

public class PurchasePresenter extends BillingPresenter {
    final public static String TAG = PurchasePresenter.class.getSimpleName();

    /**
     * Null before startSetup, after a failed setup and after disposeClient; most methods check it
     * first.
     */
    BillingHelper billingClient = null;
    /**
     * Set by purchase and purchaseSingle before the async query. Callbacks read it to pick and
     * match the purchase; each new call overwrites it.
     */
    String pendingSku = "";
    /**
     * Written by WeakInventoryCallback: pendingSku when the owned purchase auto-renews, otherwise
     * empty.
     */
    String activeSku = "";
    boolean autoRenewing = false;
    /**
     * Allows one launched flow or async inventory query at a time. Callbacks and handleFailure
     * clear it; a request made while it is set gets error 4098.
     */
    private boolean purchaseInProgress = false;
    /**
     * Set when an owned or newly completed purchase passes acceptPurchase.
     */
    private boolean ownedVerified = false;
    /**
     * These two codes are passed unchanged to onProductReady and onPurchaseCompleted; nothing in
     * this class changes them from 1.
     */
    private int secondaryCode = 1;
    private int primaryCode = 1;

    /**
     * Receives purchaseSingle's inventory result. An owned purchase of pendingSku in state 1 that
     * passes acceptPurchase is reported as ready; otherwise the one-time purchase flow is
     * launched.
     */
    static class WeakRestoreCallback implements QueryInventoryListener {
        WeakReference<PurchasePresenter> presenter;

        public WeakRestoreCallback(PurchasePresenter presenter) {
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // If the presenter has been collected, no one waits for the result, so it is dropped.
            if (presenter.get() == null) {
                return;
            }
            PurchasePresenter instance = presenter.get();
            if (instance.billingClient == null) {
                instance.handleFailure();
                return;
            }
            boolean needsToPurchase = true;
            if (result.isFailure()) {
                instance.setLoading(false);
                instance.listener.onPurchaseError(result.getResponse(), result);
                return;
            }
            Purchase purchase = inv.getPurchase(instance.pendingSku);
            // State 1 is the only purchase state the callbacks in this class treat as owned.
            if (purchase != null && purchase.getPurchaseState() == 1) {
                boolean verificationPassed = instance.acceptPurchase(purchase);
                needsToPurchase = !verificationPassed;
            }
            if (needsToPurchase) {
                instance.launchPurchaseFlow();
            } else if (!needsToPurchase) {
                instance.listener.onProductReady(purchase, instance.primaryCode, instance.secondaryCode);
                // The test SKU is consumed right after being reported.
                if ("com.cmcm.pg.test.billing.testmaterial".equals(purchase.getSku())) {
                    instance.consumePurchase(purchase);
                }
            } else {
                instance.handleFailure();
            }
        }
    }

    /**
     * Forwards a queryInventoryAsync result to the caller's ResultCallback. Once the presenter is
     * still reachable, it clears the purchaseInProgress flag that queryInventoryAsync set.
     */
    static class WeakQueryCallback implements QueryInventoryListener {
        WeakReference<PurchasePresenter> presenter;
        WeakReference<ResultCallback> callback;

        public WeakQueryCallback(PurchasePresenter presenter, ResultCallback callback) {
            this.presenter = new WeakReference<>(presenter);
            this.callback = new WeakReference<>(callback);
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (presenter.get() == null || callback == null) {
                return;
            }
            PurchasePresenter instance = presenter.get();
            ResultCallback cb = callback.get();
            // Cleared before any outcome is reported, so a failed query does not block the next
            // request.
            instance.purchaseInProgress = false;
            if (instance.billingClient == null) {
                if (cb != null) {
                    cb.onFailure(-1, null);
                }
                return;
            }
            if (result.isFailure()) {
                if (cb != null) {
                    cb.onFailure(result.getResponse(), null);
                }
                return;
            }
            if (inv == null && cb != null) {
                cb.onFailure(-1, null);
            }
            if (cb != null) {
                cb.onSuccess(result, inv);
            }
        }
    }

    /**
     * Result of the one-time flow started by launchPurchaseFlow. Success is reported only for a
     * non-null purchase that passes acceptPurchase, matches pendingSku and is in state 1. Anything
     * else goes through handleFailure and its -1 error.
     */
    static class WeakPurchaseListener implements PurchaseFinishedListener {
        WeakReference<PurchasePresenter> presenter;

        public WeakPurchaseListener(PurchasePresenter presenter) {
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (presenter.get() == null) {
                return;
            }
            PurchasePresenter instance = presenter.get();
            // Cleared first, so even the early return with no listener frees the next request.
            instance.purchaseInProgress = false;
            if (instance.listener == null) {
                return;
            }
            if (result.isFailure()) {
                instance.setLoading(false);
                instance.listener.onPurchaseError(result.getResponse(), result);
                return;
            }
            if (!instance.acceptPurchase(purchase)) {
                instance.handleFailure();
                return;
            }
            if (purchase == null) {
                instance.handleFailure();
                return;
            }
            if (!purchase.getSku().equals(instance.pendingSku) || purchase.getPurchaseState() != 1) {
                instance.handleFailure();
                return;
            }
            instance.setLoading(false);
            instance.listener.onPurchaseCompleted(result, purchase, instance.primaryCode, instance.secondaryCode);
            if ("com.cmcm.pg.test.billing.testmaterial".equals(purchase.getSku())) {
                instance.consumePurchase(purchase);
            }
        }
    }

    /**
     * Receives purchase's inventory result and decides whether the subscription is already owned
     * or a subscription flow must be launched.
     */
    static class WeakInventoryCallback implements QueryInventoryListener {
        WeakReference<PurchasePresenter> presenter;

        public WeakInventoryCallback(PurchasePresenter presenter) {
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (presenter.get() == null) {
                return;
            }
            PurchasePresenter instance = presenter.get();
            if (instance.billingClient == null) {
                instance.handleFailure();
                return;
            }
            if (result.isFailure()) {
                instance.setLoading(false);
                instance.listener.onPurchaseError(result.getResponse(), result);
                return;
            }
            Purchase purchase = inv.getPurchase(instance.pendingSku);
            // Records the active subscription only when the owned purchase of pendingSku
            // auto-renews; otherwise activeSku is reset to empty.
            if (purchase != null && purchase.isAutoRenewing()) {
                instance.activeSku = instance.pendingSku;
                instance.autoRenewing = true;
            } else {
                instance.activeSku = "";
                instance.autoRenewing = false;
            }

            instance.ownedVerified = purchase != null && instance.acceptPurchase(purchase);

            if (purchase != null) {
                try {
                    // An owned purchase in state 1 ends the request with onPurchaseFinished and no
                    // new flow. A purchase in any other state leads to the subscription flow,
                    // passing the other subscription SKUs found in the inventory.
                    if (instance.pendingSku.equalsIgnoreCase(purchase.getSku()) && purchase.getPurchaseState() == 1) {
                        instance.purchaseInProgress = false;
                        instance.setLoading(false);
                        instance.listener.onPurchaseFinished(result, purchase);
                    } else {
                        instance.launchSubscriptionFlow(instance.filterSubscriptionSkus(inv));
                    }
                } catch (Exception e) {
                    CrashlyticsUtils.logException(e);
                    instance.handleFailure();
                }
            } else {
                // No owned purchase of pendingSku: launch the flow, passing any owned subscription
                // SKUs, or null when there are none.
                instance.launchSubscriptionFlow(instance.filterSubscriptionSkus(inv));
            }
        }
    }

    /**
     * Receives subscription flows started by launchSubscriptionFlow. As an inner instance it holds
     * the presenter strongly, unlike the weak nested callbacks. Success requires acceptPurchase
     * and a SKU equal to pendingSku; it then sets ownedVerified and copies the renewal flag from
     * the purchase.
     */
    PurchaseFinishedListener purchaseListener = new PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Cleared before the null check, so a disposed helper still frees the flag.
            purchaseInProgress = false;
            if (billingClient == null) {
                return;
            }

            if (result.isFailure()) {
                if (listener != null) {
                    listener.onPurchaseError(result.getResponse(), result);
                }
                setLoading(false);
                return;
            }

            if (purchase == null) {
                handleFailure();
                return;
            }

            if (!acceptPurchase(purchase)) {
                handleFailure();
                return;
            }

            if (!purchase.getSku().equals(pendingSku)) {
                handleFailure();
                return;
            }

            ownedVerified = true;
            autoRenewing = purchase.isAutoRenewing();

            setLoading(false);
            if (listener != null) {
                listener.onPurchaseFinished(result, purchase);
            }
        }
    };

    /**
     * Guards queryInventory, the dispose in a failed setup, and disposeClient, so a blocking query
     * and a dispose do not run on the helper at the same time.
     */
    private final Object lock = new Object();

    public PurchasePresenter(Activity activity, ViewCallback listener, TaskQueue executor) {
        super(activity, listener, executor);
    }

    /**
     * Collects the SKUs of owned purchases that count as subscriptions: the test subscription,
     * yearly or monthly SKUs as judged by IabUtils, or the ad-removal yearly SKU. It returns null
     * for an empty inventory or when nothing matches. For example, an owned monthly plan plus a
     * one-time item gives a list holding only the monthly SKU.
     */
    private List<String> filterSubscriptionSkus(final Inventory inv) {
        if (inv.isEmpty()) {
            return null;
        }
        List<? extends Purchase> purchases = inv.getAllPurchases();

        List<String> skus = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals("com.cmcm.pg.test.billing.testsubscription") ||
                    IabUtils.isYearlySubscription(purchase.getSku()) ||
                    IabUtils.isMonthlySubscription(purchase.getSku()) ||
                    purchase.getSku().equals("com.roidapp.photogrid.remove_ad_year")) {
                skus.add(purchase.getSku());
            }
        }
        return skus.size() > 0 ? skus : null;
    }

    /**
     * Builds a new helper and keeps busy set until setup reports. Success sets setupDone and calls
     * onReady; failure disposes the helper and nulls it. The view hears the outcome through a
     * Runnable posted on the TaskQueue after setBusy(false), so setupDone is already settled when
     * it runs.
     */
    public void startSetup() {

        billingClient = new BillingHelperFactory().create();
        if (billingClient instanceof ClientBillingHelper) {
            ((ClientBillingHelper) billingClient).enableDebugLogging(true);
        }

        setBusy(true);
        billingClient.startSetup(new SetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    setupDone = true;
                    onReady();
                } else {
                    if (billingClient != null) {
                        try {
                            synchronized (lock) {
                                billingClient.dispose();
                            }
                        } catch (Exception e) {
                            CrashlyticsUtils.logException(e);
                            executor.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSetupFailure();
                                    }
                                }
                            });
                        }
                    }
                    // Cleared whether or not dispose threw, so purchase and the query methods stop
                    // at their null checks.
                    billingClient = null;
                    setupDone = false;
                }

                // Clearing busy recomputes the loading state through updateLoadingState.
                setBusy(false);
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (setupDone) {
                                listener.onSetupSuccess();
                            } else {
                                listener.onSetupFailure();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Every change to busy goes through here, so the loading indicator always follows blocked and
     * busy together.
     */
    void setBusy(boolean isBusy) {
        busy = isBusy;
        updateLoadingState();
    }

    /**
     * The checks run in a fixed order, and each reports its own code. An empty SKU returns
     * silently; then come no network 4100, no helper 4097, busy or blocked or not set up -1, no
     * subscription support 4099, and a request already running 4098. Only when every check passes
     * is the inventory queried.
     */
    public void purchase(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        if (!InstallHelper.isNetworkAvailable(TheApplication.getAppContext())) {
            if (listener != null) {
                listener.onPurchaseError(4100, null);
            }
            return;
        }
        if (billingClient == null) {
            if (listener != null) {
                listener.onPurchaseError(4097, null);
            }
            return;
        }
        if (busy || blocked || !setupDone) {
            if (listener != null) {
                listener.onPurchaseError(-1, null);
            }
            return;
        }
        if (!billingClient.subscriptionsSupported()) {
            if (listener != null) {
                listener.onPurchaseError(4099, null);
            }
            return;
        }
        pendingSku = sku;
        if (purchaseInProgress) {
            if (listener != null) {
                listener.onPurchaseError(4098, null);
            }
            return;
        }
        try {
            // Loading stays shown until WeakInventoryCallback or the later purchase callback
            // clears it.
            setLoading(true);
            billingClient.queryInventoryAsync(new WeakInventoryCallback(this));
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            handleFailure();
        }
    }

    /**
     * Called from WeakInventoryCallback. It checks the helper and flags again because the helper
     * may have been disposed, or the presenter made busy, while the query ran. It then marks a
     * request running and starts the subscription flow with request code 10001, purchaseListener
     * as the receiver, and the SKU details stored for pendingSku.
     */
    private void launchSubscriptionFlow(List<String> skus) {
        if (billingClient == null || blocked || busy) {
            if (listener != null) {
                listener.onPurchaseError(4097, null);
            }
            return;
        }
        purchaseInProgress = true;
        setLoading(true);
        try {
            billingClient.launchSubscriptionPurchaseFlow(activityRef.get(), pendingSku, skus, 10001, purchaseListener, "", ItemSelectionTracker.INSTANCE.getSkuDetailsMap().get(pendingSku));
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            handleFailure();
        }
    }

    /**
     * Uses the same gate as purchase, except that busy, blocked or not set up reports 4097, and
     * subscription support is not checked. The inventory result goes to WeakRestoreCallback.
     */
    public void purchaseSingle(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        if (!InstallHelper.isNetworkAvailable(TheApplication.getAppContext())) {
            if (listener != null) {
                listener.onPurchaseError(4100, null);
            }
            return;
        }
        if (billingClient == null) {
            if (listener != null) {
                listener.onPurchaseError(4097, null);
            }
            return;
        }
        if (busy || blocked || !setupDone) {
            if (listener != null) {
                listener.onPurchaseError(4097, null);
            }
            return;
        }
        this.pendingSku = sku;
        if (this.purchaseInProgress) {
            if (listener != null) {
                listener.onPurchaseError(4098, null);
            }
            return;
        }
        this.setLoading(true);
        try {
            billingClient.queryInventoryAsync(new WeakRestoreCallback(this));
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            handleFailure();
        }
    }

    /**
     * Like launchSubscriptionFlow but for a single SKU. The result goes to a WeakPurchaseListener,
     * so the presenter is held only weakly while the flow runs.
     */
    private void launchPurchaseFlow() {
        if (billingClient == null || blocked || busy) {
            if (listener != null) {
                listener.onPurchaseError(4097, null);
            }
            return;
        }
        purchaseInProgress = true;
        setLoading(true);
        try {
            billingClient.launchPurchaseFlow(activityRef.get(), pendingSku, 10001, new WeakPurchaseListener(this), "");
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            handleFailure();
        }
    }

    /**
     * Blocking query run under the lock, so it does not overlap disposeClient. It returns null
     * instead of throwing when the presenter is not ready.
     */
    public Inventory queryInventory(List<String> skus, List<String> owned) {
        synchronized (lock) {
            if (billingClient == null || busy || blocked || !setupDone) {
                return null;
            }
            return billingClient.queryInventory(true, skus, owned);
        }
    }

    /**
     * Async query for explicit SKU lists. It shares purchaseInProgress with the purchase flows, so
     * it is refused with 4098 while a flow or another query runs. WeakQueryCallback clears the
     * flag, or this method does if starting the query throws.
     */
    public void queryInventoryAsync(List<String> skus, List<String> owned,
                                    ResultCallback callback) {
        if (billingClient == null || busy || blocked || !setupDone) {
            if (callback != null) {
                callback.onFailure(4097, null);
            }
            return;
        }
        if (purchaseInProgress) {
            if (callback != null) {
                callback.onFailure(4098, null);
            }
            return;
        }
        purchaseInProgress = true;
        try {
            billingClient.queryInventoryAsync(true, skus, owned, new WeakQueryCallback(this, callback));
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            // Reset here because no callback will arrive after a failed start.
            purchaseInProgress = false;
            if (callback != null) {
                callback.onFailure(-1, null);
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingHelper helper = this.billingClient;
        return helper != null && helper instanceof IabBillingHelper
                && !((IabBillingHelper) helper).handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The view is detached first, so no further ViewCallback calls occur, and then the helper is
     * released.
     */
    public void detachListener() {
        super.detachListener();
        // The billing helper is disposed off the calling thread.
        Completable.create((CompletableOnSubscribe) this::disposeClient)
                .subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Runs under the lock on an io thread. Clearing setupDone along with the helper makes every
     * entry point reject requests until startSetup runs again.
     */
    private void disposeClient(CompletableEmitter emitter) throws Exception {
        synchronized (lock) {
            if (billingClient != null) {
                billingClient.dispose();
                billingClient = null;
                setupDone = false;
            }
        }
    }

    /**
     * Common exit for unexpected failures: hides loading, frees purchaseInProgress and reports the
     * generic -1 code.
     */
    private void handleFailure() {
        setLoading(false);
        purchaseInProgress = false;
        if (listener != null) {
            listener.onPurchaseError(-1, null);
        }
    }

    /**
     * An IabException from consume is swallowed, so no callback reaches the view.
     */
    public void consumePurchase(Purchase purchase) {
        try {
            billingClient.consume(purchase, null);
        } catch (IabException ignored) {
        }
    }
}
