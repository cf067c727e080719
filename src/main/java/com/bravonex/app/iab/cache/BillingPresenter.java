/*
 * Base presenter that holds the billing screen's state: a weak activity reference, the view
 * callback, a task queue, and the busy and blocked flags. Its hooks (startSetup, purchase,
 * purchaseSingle, onActivityResult, onReady) do nothing here and are meant to be overridden.
 * Whether loading shows is worked out from the two flags in updateLoadingState and reported
 * through ViewCallback. detachListener cuts off all further view callbacks.
 */
package com.bravonex.app.iab.cache;

import android.app.Activity;
import android.content.Intent;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.baselib.common.TaskQueue;

import java.lang.ref.WeakReference;

public class BillingPresenter {

    /**
     * Becomes null after detachListener, so every use is guarded or reached only while attached.
     */
    protected ViewCallback listener;
    protected boolean blocked;
    /**
     * Held weakly so the presenter does not keep a destroyed activity alive; get() can return
     * null.
     */
    protected WeakReference<Activity> activityRef;
    public boolean setupDone;
    protected TaskQueue executor;
    protected boolean busy;

    public BillingPresenter(Activity activity, ViewCallback listener, TaskQueue executor) {
        this.blocked = false;
        this.setupDone = false;
        this.executor = null;
        this.busy = false;
        this.listener = null;
        this.executor = executor;
        this.listener = listener;
        this.setActivity(activity);
    }

    public void setActivity(final Activity activity) {
        // A null activity also fails this instanceof test and throws.
        if (!(activity instanceof Activity)) {
            throw new IllegalArgumentException("context must be activity!");
        } else {
            this.activityRef = new WeakReference(activity);
        }
    }

    public void startSetup() {
    }

    public void purchase(String sku) {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void detachListener() {
        this.listener = null;
    }

    protected void setLoading(boolean isLoading) {
        if (this.listener != null) {
            this.listener.onLoadingChanged(isLoading);
        }

    }

    /**
     * Loading stays on while either flag is set. For example, busy true and blocked false shows
     * loading, and both false hides it.
     */
    protected void updateLoadingState() {
        if (!this.blocked && !this.busy) {
            this.setLoading(false);
        } else {
            this.setLoading(true);
        }

    }

    // Every purchase is accepted; the payload is read but not verified.
    boolean acceptPurchase(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    protected void onReady() {
    }

    public void purchaseSingle(String sku) {
    }

    public interface ResultCallback {
        void onSuccess(IabResult result, Inventory inventory);

        void onFailure(int errorCode, String message);
    }

    public interface ViewCallback {
        void onSetupSuccess();

        void onSetupFailure();

        void onLoadingChanged(boolean isLoading);

        void onPurchaseError(int errorCode, IabResult result);

        void onPurchaseFinished(IabResult result, Purchase purchase);

        void onPurchaseCompleted(IabResult result, Purchase purchase, int primaryCode, int secondaryCode);

        void onProductReady(Purchase purchase, int primaryCode, int secondaryCode);
    }
}
