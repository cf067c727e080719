/*
 * Loads one promotion by id on an IO thread and publishes it through LiveData for the screen. A
 * load first resets promotionResult, disposes any earlier subscription, then posts success or
 * failure to promotionResult and, after the purchase state has been applied to the sticker,
 * background, filter and poster lists, posts the same detail to promotionData. Purchase state is
 * only applied when setIabChecker ran before the load; otherwise the lists pass through unchanged.
 * tabState holds whatever tab value the screen stores through setTabState.
 */
package com.bravonex.app.material.promotion;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bravonex.app.iab.cache.PurchasePresenter;
import com.bravonex.app.material.promotion.detail.PromotionDetail;
import com.bravonex.app.material.promotion.loader.PromotionFetcher;
import com.bravonex.app.material.promotion.value.IndexedValue;
import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.data.Resource;
import com.bravonex.imagelib.resources.filter.FilterGroupList;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PromotionViewModel extends ViewModel{

    /**
     * Load status: reset on each call to loadPromotion, then set to success with the raw detail or
     * to failure with the error.
     */
    private MutableLiveData<Resource<PromotionDetail>> promotionResult = new MutableLiveData<>();
    /**
     * Receives the detail only after fillResources has updated its lists, so observers here see
     * lock states applied.
     */
    private MutableLiveData<PromotionDetail> promotionData = new MutableLiveData<>();
    private MutableLiveData<IndexedValue> tabState = new MutableLiveData<>();

    /**
     * May stay null, in which case filterIabItems returns every list as it came in.
     */
    private PurchasePresenter iabChecker;

    /**
     * Subscription of the newest load, kept so the next load can cancel it.
     */
    private Disposable disposable;

    public MutableLiveData<Resource<PromotionDetail>> getPromotionResult() {
        return promotionResult;
    }

    public MutableLiveData<PromotionDetail> getPromotionData() {
        return promotionData;
    }

    public void setIabChecker(PurchasePresenter iabChecker) {
        this.iabChecker = iabChecker;
    }

    public void loadPromotion(int id) {
        PromotionViewModel vm = this;
        // setValue runs synchronously, so this must be called on the main thread; the later
        // updates use postValue because they run on the IO thread.
        promotionResult.setValue(Resource.empty());
        // Cancelling the earlier load stops an older response from posting over the result of this
        // one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        disposable =
                new PromotionFetcher().fetchPromotion(id)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<PromotionDetail>() {
                    @Override
                    public void accept(PromotionDetail detail) throws Exception {
                        // Posted before fillResources runs, and it is the same object
                        // fillResources later mutates, so observers of promotionResult may read
                        // the lists before their lock states are set.
                        promotionResult.postValue(Resource.success(detail));
                    }
                })
                .doOnNext((Consumer<PromotionDetail>) detail -> vm.fillResources(detail))
                .subscribe((Consumer<PromotionDetail>) detail -> vm.onPromotionLoaded(detail), (Consumer<Throwable>) error -> vm.onLoadError(error), () -> {noOp();});
    }

    private static void noOp() throws Exception {
    }


    /**
     * Each cast requires filterIabItems to hand back the list in its concrete list type, otherwise
     * a ClassCastException ends the load as a failure.
     */
    private void fillResources(PromotionDetail detail) throws Exception {
        detail.setStickers((StickerList) filterIabItems(detail.getStickers(), 100000));
        detail.setBackgrounds((BackgroundResourcesList) filterIabItems(detail.getBackgrounds(), 100001));
        detail.setFilters((FilterGroupList) filterIabItems(detail.getFilters(), 100002));
        detail.setPosters((List) filterIabItems(detail.getPosters(), -1));
    }

    private void onPromotionLoaded(PromotionDetail detail) throws Exception {
        promotionData.postValue(detail);
    }

    private void onLoadError(Throwable throwable) throws Exception {
        promotionResult.postValue(Resource.failure(throwable));
    }

    // Updates the resources with the purchase state queried from the IAB presenter.
    private List<? extends BaseResourcesInfo> filterIabItems(List<? extends BaseResourcesInfo> list, int index) {
        // Null or empty lists are returned as they are, so a promotion without stickers keeps a
        // null sticker list.
        if (list == null || list.size() == 0) {
            return list;
        }
        if (iabChecker == null) {
            return list;
        }
        List productIds =
                ResourceLockUtils.collectProductIds(list);
        // Without product ids there is nothing to query, so the list is kept unchanged.
        if (productIds == null) {
            return list;
        }

        // Queries the presenter for the collected ids and returns the list produced from that
        // inventory.
        return ResourceLockUtils.applyIapState(iabChecker.queryInventory(productIds, null), null, list);
    }

    public void setTabState(IndexedValue value) {
        // Uses setValue, so callers must be on the main thread.
        tabState.setValue(value);
    }

    public MutableLiveData<IndexedValue> getTabState() {
        return tabState;
    }
}
