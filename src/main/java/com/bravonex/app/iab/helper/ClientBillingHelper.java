package com.bravonex.app.iab.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayStoreStandIn;
import com.bravonex.app.iab.IabException;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.SkuLists;
import com.bravonex.app.iab.api.ConsumeFinishedListener;
import com.bravonex.app.iab.data.Purchase;
import com.bravonex.app.iab.model.SkuDetails;
import com.bravonex.app.iab.purchase.PurchaseFinishedListener;
import com.bravonex.app.iab.purchase.QueryInventoryListener;
import com.bravonex.app.iab.purchase.SetupFinishedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Billing through the Play Store's billing service; results are delivered on the main thread.
 */
public class ClientBillingHelper implements BillingHelper {
    private static final String TAG = "ClientBillingHelper";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean setupDone;
    private boolean disposed;
    private boolean debug;

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    private void log(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    @Override
    public void startSetup(SetupFinishedListener listener) {
        setupDone = !disposed;
        IabResult result = setupDone ? new IabResult(0, "Setup successful.") : new IabResult(6, "Billing helper disposed.");
        log("setup: " + result);
        main.post(() -> listener.onIabSetupFinished(result));
    }

    @Override
    public void dispose() {
        disposed = true;
        setupDone = false;
        worker.shutdown();
    }

    @Override
    public boolean subscriptionsSupported() {
        return setupDone;
    }

    @Override
    public void queryInventoryAsync(QueryInventoryListener listener) {
        queryInventoryAsync(false, null, null, listener);
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryListener listener) {
        if (disposed) {
            main.post(() -> listener.onQueryInventoryFinished(new IabResult(6, "Billing helper disposed."), null));
            return;
        }
        worker.execute(() -> {
            Inventory inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
            main.post(() -> listener.onQueryInventoryFinished(inv != null ? new IabResult(0, "Inventory refresh successful.")
                    : new IabResult(6, "Billing not set up."), inv));
        });
    }

    @Override
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
        if (!setupDone) return null;
        Inventory inv = new Inventory();
        for (Purchase p : PlayStoreStandIn.getPurchases()) inv.addPurchase(p);
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>(SkuLists.INSTANCE.getAllSkus());
            if (moreItemSkus != null) skus.addAll(moreItemSkus);
            if (moreSubsSkus != null) skus.addAll(moreSubsSkus);
            for (SkuDetails d : PlayStoreStandIn.getSkuDetails(skus)) inv.addSkuDetails(d);
        }
        log("inventory: " + inv.getAllPurchases().size() + " purchases");
        return inv;
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        launch(activity, sku, listener, extraData);
    }

    @Override
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, List<String> oldSkus, int requestCode,
                                               PurchaseFinishedListener listener, String extraData, SkuDetails selected) {
        launch(activity, sku, listener, extraData);
    }

    private void launch(Activity activity, String sku, PurchaseFinishedListener listener, String extraData) {
        if (!setupDone) {
            main.post(() -> listener.onIabPurchaseFinished(new IabResult(6, "Billing not set up."), null));
            return;
        }
        String pkg = activity != null ? activity.getPackageName() : "";
        int response = PlayStoreStandIn.buy(sku, pkg, extraData);
        Purchase purchase = response == 0 ? PlayStoreStandIn.getPurchase(sku) : null;
        IabResult result = new IabResult(response, response == 0 ? "Success" : "User canceled.");
        log("purchase " + sku + ": " + result);
        main.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    @Override
    public void consume(com.bravonex.app.iab.model.Purchase purchase, ConsumeFinishedListener listener) throws IabException {
        if (!setupDone) throw new IabException("Billing not set up.");
        boolean consumed = PlayStoreStandIn.consume(purchase.getSku());
        if (listener != null) {
            IabResult result = consumed ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(8, "Item not owned.");
            final com.bravonex.app.iab.api.Purchase consumedPurchase = purchase instanceof Purchase ? (Purchase) purchase : null;
            main.post(() -> listener.onConsumeFinished(consumedPurchase, result));
        }
    }
}
