/*
 * Base activity that sets up in-app billing when it is created and checks each finished or ready
 * purchase with a product-validation service. initBilling creates the validator and the callback
 * first, then builds the purchase presenter with that callback and starts its setup. Activity
 * results go on to the presenter, and onDestroy detaches and drops it. A validated purchase, or a
 * failed one, becomes a StoreItemEvent on the RxBus, but only for pay type 1. Subclasses can
 * replace the callback through createBillingListener.
 */
package com.bravonex.app.store.ui;

import android.content.Intent;
import android.os.Bundle;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.api.ApiService;
import com.bravonex.app.iab.cache.BillingErrorDialog;
import com.bravonex.app.iab.cache.BillingPresenter;
import com.bravonex.app.iab.cache.PurchasePresenter;
import com.bravonex.app.iab.client.BillingClientFactory;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.events.StoreItemEvent;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.common.TaskQueue;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.baselib.util.CrashlyticsUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public abstract class GPPayActivity extends ParentActivity {
    /**
     * Handed to the purchase presenter and cleared in onDestroy; it is left package-private so
     * classes in this package can reach it.
     */
    BillingPresenter.ViewCallback billingListener;

    private ApiService productValidator;
    private PurchasePresenter iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iabHelper != null) {
            iabHelper.detachListener();
            iabHelper = null;
        }
        billingListener = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the presenter finish a purchase flow it started; after
        // onDestroy the presenter is null and results are ignored.
        if (iabHelper != null) {
            iabHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public PurchasePresenter getIabHelper() {
        return iabHelper;
    }

    protected void initBilling() {
        // The validator is built before the presenter, so it already exists by the time any
        // callback calls validatePurchase.
        productValidator = new BillingClientFactory().create(this);
        billingListener = createBillingListener();

        iabHelper = new PurchasePresenter(this, billingListener, new TaskQueue());
        iabHelper.startSetup();
    }


    /**
     * Only completed purchases and ready products are validated; purchase errors show an error
     * dialog for their pay type, and the setup, loading and finished callbacks do nothing.
     */
    protected BillingPresenter.ViewCallback createBillingListener() {
        return new BillingPresenter.ViewCallback() {
            @Override
            public void onSetupSuccess() {
            }

            @Override
            public void onSetupFailure() {
            }

            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
            }

            @Override
            public void onPurchaseCompleted(IabResult result, Purchase purchase, int index, int type) {
                validatePurchase(index, type, purchase);
                // Unlike onProductReady, a completed purchase also asks the shared purchase-status
                // LiveData to refresh.
                PurchaseStatusLiveData.getInstance().refreshPurchase("buy from money or premium gp");

            }

            @Override
            public void onPurchaseError(int paytype, IabResult IabResult) {
                BillingErrorDialog.showError(GPPayActivity.this, paytype);
            }

            @Override
            public void onProductReady(Purchase purchase, int index, int type) {
                validatePurchase(index, type, purchase);
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }
        };
    }


    /**
     * Callers pass the callback's index as payType, so the index decides whether a result is
     * posted; a null purchase is skipped. The response is handled on the main thread.
     */
    private void validatePurchase(final int payType, int type, Purchase purchase) {
        if (purchase == null) {
            return;
        }
        productValidator.validateProduct(type, purchase.getSku(), purchase.getToken(), purchase.getPackageName())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<IabValidateProductResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(IabValidateProductResponse response) {
                        handleResponse(response);
                    }

                    public void handleResponse(IabValidateProductResponse response) {
                        // Only a code of exactly 0 counts as success, and then the URL in the
                        // response data becomes the event path; a null or non-zero code is a
                        // failure.
                        if (response.getCode() != null && response.getCode() == 0) {
                            String path = response.getData().getUrl();
                            postPayResult(payType, true, path);
                        } else {
                            postPayResult(payType, false, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network or validation error counts as a failed payment and is also
                        // logged as an exception.
                        postPayResult(payType, false, null);

                        CrashlyticsUtils.logException(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Posts a StoreItemEvent with the path on success or with a null path on failure; every pay
     * type other than 1 is dropped without an event.
     */
    private void postPayResult(int payType, boolean result, String path) {
        if (payType == 1) {
            if (result) {
                RxBus.getInstance().post(new StoreItemEvent(true, path));
            } else {
                RxBus.getInstance().post(new StoreItemEvent(false, null));
            }
        }
    }
}
