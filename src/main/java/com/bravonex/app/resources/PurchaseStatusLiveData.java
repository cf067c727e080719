/*
 * Keeps the user's purchase and premium state as a singleton LiveData, refreshed from the billing
 * client when it gains an active observer or a login broadcast arrives. checkPurchase runs one
 * query at a time. It connects billing on the main thread, builds an Inventory of store and extra
 * purchases on a computation thread, derives PremiumPayInfo and a per-product IabPurchaseState,
 * and publishes the result on the main thread to this LiveData and to IabStateHolder. Requests
 * that arrive during a query are queued and replayed one per finished query. Along the way it
 * reports premium-state transitions, caches point-bought items per user in preferences, and hands
 * unpurchased IDs to ResourceCleaner for non-premium users.
 */
package com.bravonex.app.resources;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.bravonex.app.common.GridInfoManager;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabManager.PremiumPayInfo;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.PremiumEvent;
import com.bravonex.app.iab.PremiumEvents;
import com.bravonex.app.iab.ProductState;
import com.bravonex.app.iab.ProductState.ProductStateDetail;
import com.bravonex.app.iab.SkuLists;
import com.bravonex.app.iab.billing.BillingClient;
import com.bravonex.app.iab.client.BillingClientFactory;
import com.bravonex.app.iab.extra.ExtraPurchaseProvider;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.sns.models.SnsModel;
import com.bravonex.app.watermark.repo.WatermarkRepository;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.iab.IabStateHolder;
import com.bravonex.baselib.gridlog.PremiumActivityLog;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.PackGridResourceInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.imagelib.resources.facesticker.FaceStickerManager;
import com.bravonex.imagelib.resources.facesticker.FreeCropFaceStickerManager;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

public class PurchaseStatusLiveData extends LiveData<IabPurchaseState> {

    private class PurchaseDataMissingException extends RuntimeException {

    }
    private class BillingFailedException extends RuntimeException {

    }

    /**
     * Gson shape of the "PG_POINT_PURCHASED_LIST_VIA_UID" preference: product IDs recorded for one
     * user ID, ignored when a different user is logged in.
     */
    private static class PurchasedItemsCache {

        @SerializedName("userId")
        long userId;

        @SerializedName("purchasedItems")
        ArrayList<String> purchasedItems;
    }

    /**
     * Queued refresh request; checkPurchase only creates type 1, and processPendingRequest only
     * acts on type 1.
     */
    private class PendingRequest {
        private int requestType;

        public int getRequestType() {
            return requestType;
        }

        PendingRequest(int type) {
            requestType = type;
        }
    }
    private volatile Disposable purchaseSubscription;
    /**
     * Created lazily by checkPurchase and nulled by disconnectBilling, so each query after a
     * disconnect starts with a fresh client.
     */
    private volatile BillingClient billingClient;
    /**
     * Volatile because the map and flatMap stages write it on a computation thread and the
     * consumers read it on the main thread.
     */
    private volatile boolean premiumPurchased;
    /**
     * Holds at most five requests made while a query runs; add throws IllegalStateException when
     * the queue is full, which checkPurchase catches, so a sixth request is dropped.
     */
    private ArrayBlockingQueue<PendingRequest> pendingRequests = new ArrayBlockingQueue<>(5);

    private volatile IabPurchaseState premiumStatus = new IabPurchaseState();
    private final int queueType = 1;
    /**
     * Set to true only under this object's monitor; cleared by the error consumer or the
     * completion action before the next pending request is taken.
     */
    private volatile boolean queryInProgress;
    private MutableLiveData<PremiumPayInfo> purchaseInfoData = new MutableLiveData<>();

    /**
     * Replaced by buildPremiumStatus only when it gets past the empty-resources check; until then
     * it is empty.
     */
    private Set<String> purchasedProductIds = new HashSet<>();

    private static class PremiumStatusHolder {
        static final PurchaseStatusLiveData instance = new PurchaseStatusLiveData();
    }

    public static PurchaseStatusLiveData getInstance() {
        return PremiumStatusHolder.instance;
    }

    /**
     * Registering here means the singleton listens for logins from construction onward, even while
     * the LiveData has no observers.
     */
    public PurchaseStatusLiveData() {
        registerLoginReceiver();

        PremiumEvents.INSTANCE.logEvent(new PremiumEvent.InitPremium(0));
    }

    private void registerProviders() {
        ResourceCleaner.getInstance().
                registerHandler(1, BackgroundResourcesManager.getInstance());
        ResourceCleaner.getInstance().
                registerHandler(4, FaceStickerManager.getInstance());
        ResourceCleaner.getInstance().
                registerHandler(2, FilterGroupManager.getInstance());
        ResourceCleaner.getInstance().
                registerHandler(5, FreeCropFaceStickerManager.getInstance());
        ResourceCleaner.getInstance().
                registerHandler(3, TemplateManager.getInstance());
        ResourceCleaner.getInstance().
                registerHandler(0, StickerResourceManager.getInstance());
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_login_success");
        LocalBroadcastManager.getInstance(TheApplication.getAppContext()).registerReceiver(loginReceiver, filter);
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other login, including one without the source-page extra, triggers a full
            // purchase refresh.
            if ("action_login_success".equals(intent.getAction())) {
                String actionFromPage = intent.getStringExtra("extra_string_from_page");
                if (!TextUtils.isEmpty(actionFromPage) && (actionFromPage.equals("delete_account_login_again_page")
                        || actionFromPage.equals("download_account_login_again_page"))) {//注销账号或者删除账号，不更新权益数据
                    return;
                }
                refreshPurchase("pg login");
            }
        }
    };

    @Override
    protected void onActive() {
        super.onActive();
        try {
            // Runs each time the LiveData goes from zero to at least one active observer; if a
            // query is already in flight, the request is queued instead.
            refreshPurchase("onactive");
        } catch (Exception e) {
            disconnectBilling();
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
    }

    public MutableLiveData<PremiumPayInfo> getPurchaseInfoData() {
        return purchaseInfoData;
    }

    public void refreshPurchase(String reason) {
        checkPurchase();
    }

    public void checkPurchase() {
        PremiumEvents.INSTANCE.logEvent(new PremiumEvent.RefreshPremium(0));
        // The check and the set of queryInProgress happen under one lock, so two callers cannot
        // both start a query.
        synchronized (PurchaseStatusLiveData.this) {
            if (queryInProgress) {
                try {
                    pendingRequests.add(new PendingRequest(1));
                } catch (IllegalStateException e) {
                    // queue is full, the request is dropped
                }
                return;
            }

            queryInProgress = true;
        }
        if (billingClient == null)
            billingClient = new BillingClientFactory().create();

        // startConnection runs on the main thread through subscribeOn, inventory and state
        // building run on the computation scheduler, and the consumers run back on the main
        // thread, which is why onPurchaseLoaded may call setValue.
        purchaseSubscription = createBillingObservable(billingClient).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.computation())
                .map(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object billingResult) throws Exception {
                        return buildInventory((IabResult) billingResult);
                    }

                    public Inventory buildInventory(IabResult billingResult) {
                        registerProviders();
                        // On a failed connection the client is released and an empty Inventory is
                        // returned, so the rest of the chain still runs and publishes a state
                        // built from no purchases.
                        if (!billingResult.isSuccess())  {
                            disconnectBilling();
                            PremiumEvents.INSTANCE.logEvent(new PremiumEvent.PremiumError(4097, new BillingFailedException()));
                            Exceptions.throwIfFatal(new BillingFailedException());
                            return new Inventory();
                        }

                        PremiumEvents.INSTANCE.initWithContext(TheApplication.getAppContext());

                        PremiumEvents.INSTANCE.logEvent(new PremiumEvent.InitGoogle(0));
                        // Passes true for reCheckPurchase along with every SKU from SkuLists; it
                        // returns null if billingClient has already been cleared.
                        Inventory inventory = queryPurchaseRecords(true);
                        if (inventory == null) {
                            Exceptions.throwIfFatal(new PurchaseDataMissingException());
                        }

                        // Extra purchases are merged into the inventory before it reaches the
                        // premium and product-state steps.
                        inventory.addExtraPurchases(ExtraPurchaseProvider.INSTANCE.getPurchases());
                        if (SnsUtils.isLoggedIn(TheApplication.getAppContext())) {
                            SnsModel.INSTANCE.getUserProfile(TheApplication.getAppContext());
                        }
                        return inventory;
                    }
                }).flatMap(new io.reactivex.functions.Function(){
                    @Override
                    public Object apply(Object inventory) throws Exception {
                        return buildPurchaseState((Inventory) inventory);
                    }

                    public Observable<IabPurchaseState> buildPurchaseState(Inventory inventory) {
                        PremiumPayInfo premiumInfo = IabManager.getInstance().getPremiumPayInfo(inventory);
                        premiumPurchased = premiumInfo.isPremium();
                        PremiumEvents.INSTANCE.logEvent(new PremiumEvent.UpdatePremium(premiumInfo));
                        // Runs before the pay info is posted, so the became-premium state in
                        // preferences is already updated when observers of getPurchaseInfoData see
                        // the new value.
                        updatePurchaseInfo(premiumInfo);
                        AppLog.debug("Purchase info unsubscribedWithinFreetrialPeriod " + premiumInfo.isUnsubscribedWithinFreetrialPeriod());
                        AppLog.debug("Purchase info isWithinFreetrialPeriod " + premiumInfo.isWithinFreetrialPeriod());
                        purchaseInfoData.postValue(premiumInfo);
                        return buildPremiumObservable(inventory, premiumInfo);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object iabPurchaseState) throws Exception {
                        onPurchaseLoaded((IabPurchaseState) iabPurchaseState);
                    }

                    public void onPurchaseLoaded(IabPurchaseState iabPurchaseState) throws Exception {
                        premiumStatus.setPremium(premiumPurchased);
                        premiumStatus = iabPurchaseState;
                        // setValue is valid because this consumer runs on the main thread;
                        // IabStateHolder receives the same object through postValue.
                        setValue(premiumStatus);
                        IabStateHolder.getState().postValue(premiumStatus);
                        PremiumEvents.INSTANCE.logEvent(new PremiumEvent.RefreshPremiumFinish(0));
                        // The chain emits one state; the completion action below then releases
                        // billing and replays any queued request.
                        updateWatermark();
                    }
                }, new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        onPurchaseError((Throwable) throwable);
                    }

                    public void onPurchaseError(Throwable throwable) throws Exception {
                        // Both custom failures force non-premium; any other error keeps the last
                        // premiumPurchased value, which is then published on the existing
                        // premiumStatus object.
                        if (throwable instanceof BillingFailedException) {
                            premiumPurchased = false;
                        } else if (throwable instanceof PurchaseDataMissingException) {
                            premiumPurchased = false;
                        }
                        PremiumEvents.INSTANCE.logEvent(new PremiumEvent.PremiumError(4097, throwable));
                        disconnectBilling();
                        premiumStatus.setPremium(premiumPurchased);
                        postValue(premiumStatus);
                        IabStateHolder.getState().postValue(premiumStatus);
                        updateWatermark();
                        // The flag is cleared before processPendingRequest so that the replayed
                        // checkPurchase starts a new query instead of queuing itself again.
                        queryInProgress = false;
                        processPendingRequest();
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        disconnectBilling();
                        updateWatermark();
                        queryInProgress = false;
                        processPendingRequest();
                    }
                });
    }

    /**
     * Called after both success and failure; watermarks are refreshed only for non-premium users.
     */
    private void updateWatermark() {
        if (!IabUtils.isPremiumUser()) {
            WatermarkRepository.INSTANCE.refreshAll();
        }
    }


    /**
     * Derives a state code and a plan code from the pay info, compares the state with the one
     * saved by the previous call to get a transition code, saves the new state, and reports all
     * three with the SKU.
     */
    private void updatePurchaseInfo(PremiumPayInfo premiumPayInfo) {
        int plan = 0;
        int premiumState = 0;
        int becomePremiumState = 0;
        String skuKey = "";

        if (premiumPayInfo.isPremium()) {
            premiumState = 4;
        } else {
            premiumState = 0;
        }

        // Without a purchase record nothing is saved or reported, so the previously saved state
        // stays in preferences.
        if (!premiumPayInfo.hasPurchaseRecord()) {
            return;
        }

        // Subscriptions take precedence over the remove-ad products. The first true subscription
        // flag wins, in the order unsubscribed-in-trial, in-trial, lapsed; otherwise the
        // premium-based 4 or 0 stays.
        if (premiumPayInfo.isMonthlySubscriber() || premiumPayInfo.isYearlySubscriber()) {
            if (premiumPayInfo.isUnsubscribedWithinFreetrialPeriod()) {
                premiumState = 3;
            } else if (premiumPayInfo.isWithinFreetrialPeriod()) {
                premiumState = 2;
            } else if (premiumPayInfo.isSubscriptionLapsed()) {
                premiumState = 5;
            }

            if (premiumPayInfo.getActiveSubscription() != null) {
                skuKey = premiumPayInfo.getActiveSubscription().getSku();
            }
            if (premiumPayInfo.isYearlySubscriber()) {
                plan = 2;
            } else {
                plan = 1;
            }

        } else if (premiumPayInfo.hasRemoveAdLifelong()) {
            plan = 4;
            if (premiumPayInfo.isRemoveAdLifelongLapsed()) {
                premiumState = 5;
            }
            skuKey = "com.roidapp.photogrid.remove_ad_lifelong";
        } else if (premiumPayInfo.hasRemoveAdYear()) {
            plan = 3;
            if (premiumPayInfo.isRemoveAdYearLapsed()) {
                premiumState = 5;
            }
            skuKey = "com.roidapp.photogrid.remove_ad_year";
        } else {
            // A record with no subscription or remove-ad product gets plan 2 but no SKU, so its
            // state is saved below but no log is sent.
            plan = 2;
        }

        int former = AppPreferences.getInstance().getBecamePremiumState();
        // Example: saved state 2 (in free trial) and new premiumState 4 give becomePremiumState 3,
        // which sends af_subscribe with the SKU and its price; pairs not listed leave it at 0.
        switch (former) {
            case 1:
                if (premiumState == 4) {
                    becomePremiumState = 3;
                }
                break;
            case 2:
                if (premiumState == 3) {
                    becomePremiumState =  1;
                } else if (premiumState == 4) {
                    becomePremiumState = 3;
                }
                break;
            case 3:
                if (premiumState == 2) {
                    becomePremiumState = 2;
                }
                break;
            case 4:
                if (premiumState == 5) {
                    becomePremiumState = 1;
                }
                break;
            case 5:
                if (premiumState == 4) {
                    becomePremiumState = 2;
                }
                break;
        }
        AppPreferences.getInstance().setBecamePremiumState(premiumState);
        if (!TextUtils.isEmpty(skuKey)) {//上一个条件该字段为空说明还没有进行过购买，不用进行记录和上报
            // State, plan and transition codes are at most 5, so the byte casts keep their values.
            new PremiumActivityLog((byte)premiumState, (byte)plan, skuKey, (byte)becomePremiumState, (byte)AppPreferences.getInstance().getBecamePremiumSource()).report();
            if (becomePremiumState == 3) {
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("sku", skuKey);
                eventValue.put("af_revenue", IabUtils.getSkuPrice(skuKey));
                AppsFlyerLib.getInstance().logEvent(TheApplication.getAppContext(), "af_subscribe", eventValue);
            }
        }


    }


    /**
     * Each subscription calls startConnection on the given client and emits the connection result
     * once, then completes.
     */
    private Observable<IabResult> createBillingObservable(final BillingClient billingClient) {
        return Observable.create(new ObservableOnSubscribe<IabResult>() {
            @Override
            public void subscribe(final ObservableEmitter<IabResult> emitter) throws Exception {
                bindBillingClient(billingClient, emitter);
            }

        });
    }

    private static void bindBillingClient(BillingClient billingClient, final ObservableEmitter<IabResult> emitter) throws Exception {
        billingClient.startConnection(billingResult -> emitQueryResult(emitter, billingResult));
    }

    private static void emitQueryResult(final ObservableEmitter<IabResult> emitter, IabResult billingResult) {
        if (emitter == null) {
            return;
        }
        // If the chain was disposed before the connection callback fired, the result is dropped
        // and nothing downstream runs.
        if (emitter.isDisposed()) {
            return;
        }
        emitter.onNext(billingResult);
        emitter.onComplete();
    }

    /**
     * Zips the inventory with a one-item resource list, so it emits exactly one IabPurchaseState
     * and completes. The resource list is read from ResourceInfoHelper when this method is called,
     * not on subscription.
     */
    private Observable<IabPurchaseState> buildPremiumObservable(final Inventory inventory,
                                        final PremiumPayInfo premiumPayInfo) {
        return Observable.zip(Observable.just(inventory),
                getResourceListObservable(), new io.reactivex.functions.BiFunction() {
                    @Override
                    public Object apply(Object o, Object o2) throws Exception {
                        return buildPremiumStatus(premiumPayInfo, (Inventory)o, (List<BaseResourcesInfo>) o2);
                    }
                });
    }

    /**
     * Builds the per-product view in this order: store purchases first, then point-bought items
     * cached for the current user, then each resource with a product ID, including in-app grid
     * packs, classified as store-purchased, point-purchased or neither.
     */
    private IabPurchaseState buildPremiumStatus(PremiumPayInfo premiumPayInfo,
            Inventory inventory, List<BaseResourcesInfo> resources) throws Exception {
        HashMap<String, ProductState> productStates = new HashMap<String, ProductState>();
        HashSet<String> packPurchased = new HashSet<String>();
        IabPurchaseState iabPurchaseState = new IabPurchaseState();
        iabPurchaseState.setPremiumPayInfo(premiumPayInfo);
        Set<String> purchasedIDList = new HashSet<String>();
        Gson gson = new Gson();
        for (Purchase nextPurchase : inventory.getAllPurchases()) {
            if (nextPurchase!=null) {
                ProductState remoteState = new ProductState();
                remoteState.setPurchase(nextPurchase);
                productStates.put(nextPurchase.getSku(),remoteState);
            }
        }

        iabPurchaseState.setProductStates(productStates);
        ArrayList<String> pgPointPurchased = null;
        if (SnsUtils.isLoggedIn(TheApplication.getAppContext())) {
            long uid = SnsUtils.getUserId();
            // The cache is used only when its stored userId equals the logged-in user's; a missing
            // value or a parse failure leaves pgPointPurchased null.
            String oldVal = AppPreferences.getInstance().getString("PG_POINT_PURCHASED_LIST_VIA_UID", "");
            PurchasedItemsCache cache = null;
            try {
                cache = gson.fromJson(oldVal, PurchasedItemsCache.class);
            } catch (Exception e) {

            }
            if (cache!=null && cache.userId == uid) {
                pgPointPurchased = cache.purchasedItems;
            }
        }

        if (pgPointPurchased!=null) {
            for (String item : pgPointPurchased) {
                ProductState remoteState = new ProductState();
                // An existing store-purchase entry is kept and given a detail, so an item bought
                // both ways carries both a purchase and a detail.
                if (productStates.containsKey(item)) {
                    remoteState = productStates.get(item);
                }
                ProductStateDetail psd = new ProductStateDetail();
                psd.setProductId(item);
                remoteState.setDetail(psd);
                productStates.put(item, remoteState);
            }
        }

        // add the in-app purchase grid packs to the resource list as well
        GridInfoManager gridInfoRepo = GridInfoManager.INSTANCE;
        Map<String, GridItemInfo> gridItems = gridInfoRepo.getGridItems();
        // Grid packs are appended to the list from ResourceInfoHelper; only those that
        // ResourceLockUtils marks as in-app purchases are added.
        if(resources == null) {
            resources = new ArrayList<>();
        }
        for(GridItemInfo gridItem : gridItems.values()) {
            PackGridResourceInfo gridInfo = new PackGridResourceInfo(gridItem);
            //keep only in-app purchase grids
            if (ResourceLockUtils.isIapResource(gridInfo)) {
                resources.add(gridInfo);
            }
        }

        //check remote contents
        if (resources==null || resources.size()==0) {
            // With no resources the method returns before the point cache is rewritten, the
            // cleaner is called or purchasedProductIds is replaced.
            return iabPurchaseState;
        }

        ArrayList<String> toPurchased = new ArrayList<>();

        for (BaseResourcesInfo info:resources) {

            // Resources without a product ID are skipped and appear in none of the resulting sets.
            if (TextUtils.isEmpty(info.product_id)) {
                continue;
            }

            ProductState remoteState = new ProductState();
            if (productStates.containsKey(info.product_id)) {
                remoteState = productStates.get(info.product_id);
            }

            Purchase localValue = null;
            if (inventory.hasPurchase(info.product_id)) {
                localValue = inventory.getPurchase(info.product_id);
            }

            // A store purchase wins over the point cache: the resource takes the purchase time as
            // downLoadTime, and for grid packs the ID goes into packPurchased.
            if (localValue!=null){
                info.downLoadTime = localValue.getPurchaseTime();
                remoteState.setPurchase(localValue);
                productStates.put(info.product_id, remoteState);
                if (info instanceof PackGridResourceInfo) {
                    packPurchased.add(((PackGridResourceInfo) info).product_id);
                }
            } else {
                // Only point items that still match a resource without a store purchase land in
                // toPurchased, which becomes the new cache below; cached IDs no longer listed are
                // dropped.
                if (pgPointPurchased!=null && pgPointPurchased.contains(info.product_id)) {
                    ProductStateDetail psd = new ProductStateDetail();
                    psd.setProductId(info.product_id);
                    remoteState.setDetail(psd);
                    productStates.put(info.product_id, remoteState);
                    toPurchased.add(info.product_id);
                } else {
                    // IDs with neither kind of purchase are handed to setUnpurchasedIds and, for
                    // non-premium users, to the cleaner.
                    purchasedIDList.add(info.product_id);
                    info.getValueType();
                }
            }
        }
        iabPurchaseState.setProductStates(productStates);
        iabPurchaseState.setPackPurchased(packPurchased);
        iabPurchaseState.setUnpurchasedIds(purchasedIDList);
        iabPurchaseState.setPremiumPayInfo(premiumPayInfo);
        if (SnsUtils.isLoggedIn(TheApplication.getAppContext())) {
            long uid = SnsUtils.getUserId();
            PurchasedItemsCache cache = new PurchasedItemsCache();
            cache.userId = uid;
            cache.purchasedItems = toPurchased;
            try {
                String json = gson.toJson(cache);
                AppPreferences.getInstance().putString("PG_POINT_PURCHASED_LIST_VIA_UID", json);
            } catch (Exception e) {

            }
        }
        if (!premiumPayInfo.isPremium())
            ResourceCleaner.getInstance().submitCleanRequest(ResourceInfoHelper.getAllResources(), purchasedIDList);
        purchasedProductIds = purchasedIDList;
        return iabPurchaseState;
    }

    /**
     * Takes at most one queued request; each replayed query takes the next one when it finishes.
     */
    private void processPendingRequest() {
        PendingRequest pendingRequest = pendingRequests.poll();
        switch (pendingRequest!=null ? pendingRequest.getRequestType() : -1) {
            case 1:
                refreshPurchase("recheck");
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when billing has been disconnected in the meantime.
     */
    private Inventory queryPurchaseRecords(final boolean reCheckPurchase) {
        return billingClient!=null ? billingClient.queryPurchases(reCheckPurchase, null, SkuLists.INSTANCE.getAllSkus()) : null;
    }

    private Observable<List<BaseResourcesInfo>> getResourceListObservable() {
        return Observable.<List<BaseResourcesInfo>>just(ResourceInfoHelper.getAllResources());
    }

    /**
     * Nulling the field makes repeated calls no-ops and forces checkPurchase to build a new
     * client.
     */
    private void disconnectBilling() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Checks the set last stored by buildPremiumStatus; before any refresh has processed resources
     * it is empty, so every ID returns false.
     */
    public boolean isProductPurchased(String productID) {
        return purchasedProductIds.contains(productID);
    }

}
