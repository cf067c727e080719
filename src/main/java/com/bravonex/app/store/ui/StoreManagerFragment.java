/*
 * Runs a store screen that lists the user's purchased resources and the other available resources,
 * with pull to refresh, downloads, removal and a detail dialog for each resource type. refreshData
 * checks the network and calls fetchResources. That chain loads the info list and runs
 * filterPurchased against the host activity's purchase inventory, which fills downloadedList and
 * purchaseMap. It then waits for the first purchase state, runs mergeResources to build
 * resourceList, and hands the lists to ManagerAdapter. A download click goes through the storage
 * permission check, then server validation for paid items, then the StoreActions downloader, which
 * reports back through onItemDownloaded. Choosing "use" in a detail dialog opens an image selector
 * and finishes the host activity.
 */
package com.bravonex.app.store.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.ProductState;
import com.bravonex.app.iab.billing.IabPurchase;
import com.bravonex.app.iab.purchase.QueryInventoryListener;
import com.bravonex.app.iab.purchase.SetupFinishedListener;
import com.bravonex.app.iab.client.ApiService;
import com.bravonex.app.iab.helper.BillingHelper;
import com.bravonex.app.iab.IabException;
import com.bravonex.app.iab.factory.BillingHelperFactory;
import com.bravonex.app.iab.client.BillingClientFactory;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.filter.FilterGroupDetailDialog;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.resources.InAppMaterialLoader;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.store.StoreActionsImpl;
import com.bravonex.app.store.StoreContract.StoreActions;
import com.bravonex.app.store.StoreContract.StoreView;
import com.bravonex.app.store.ui.adapter.ManagerAdapter;
import com.bravonex.app.store.ui.holder.ManagerViewHolder;
import com.bravonex.baselib.BackgroundThread;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.InstallHelper;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.permission.PermissionRequester;
import com.bravonex.baselib.permission.PermissionUtils;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceInfoHolder;
import com.bravonex.baselib.bus.DisposableManager;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.cloudlib.template.TemplateContainer;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.task.TemplateCallback;
import com.bravonex.cloudlib.template.task.TemplateCallbackAdapter;
import com.bravonex.cloudlib.template.task.TemplateEvent;
import com.bravonex.cloudlib.template.task.TemplateHandler;
import com.bravonex.cloudlib.template.task.TemplateMessageFactory;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Acts as the store view for the StoreActions downloader, the item action listener for the
 * adapter's view holders, and the click and refresh listener for its own views.
 */
public class StoreManagerFragment extends CommonBaseFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        StoreView<BaseResourcesInfo>, ManagerViewHolder.ManagerActionListener
{
    /**
     * Lets the owner handle leaving the screen; onClick calls it for the back button only in
     * non-debug builds.
     */
    public interface BackListener
    {
        void onBack();
    }

    /**
     * Checked in onActivityResult: when a result with this code arrives and storage permission is
     * now granted, the pending item is opened again.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 1003;

    private View backButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ViewStub netErrorStub;
    private View errorView;
    private TextView errorText;
    private TextView retryButton;

    /**
     * Bound to the main looper; handed to the downloader through getHandler and used by the load
     * error consumer to post the error display.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    private BackListener listener;
    private ManagerAdapter adapter;
    /**
     * Set by the most recent download click so that the permission callback and onActivityResult
     * can resume that item; a later click overwrites it.
     */
    private BaseResourcesInfo pendingInfo;

    /**
     * Attached to this view in onCreate and detached in onDestroy; finished downloads come back
     * through onItemDownloaded.
     */
    protected StoreActions<BaseResourcesInfo> downloader = new StoreActionsImpl<>();
    /**
     * Set in onAttach and cleared in onDetach, so code that runs later checks it for null.
     * fetchResources also uses it as the lifecycle owner for the purchase state observer.
     */
    private StoreManagerActivity activity = null;
    /**
     * Rebuilt on every merge: all local resources minus the purchased ones, sorted newest first.
     */
    private List<BaseResourcesInfo> resourceList = new ArrayList<>();
    /**
     * Purchased items found by filterPurchased, with downLoadTime replaced by the purchase time.
     */
    private List<BaseResourcesInfo> downloadedList = new ArrayList<>();
    /**
     * Passed to the adapter as its third list, next to downloadedList and resourceList.
     */
    private List<BaseResourcesInfo> featuredList = new ArrayList<>();
    /**
     * Keyed by product id and filled together with downloadedList; it supplies the signed data and
     * signature for validatePurchase and the purchases consumed in debug builds.
     */
    private HashMap<String, IabPurchase> purchaseMap = new HashMap<>();
    private PermissionRequester permissionRequest;
    private Disposable resourceDisposable;
    /**
     * Holds the running load chain so that onDestroy can dispose it.
     */
    private Disposable loadDisposable;
    private ApiService iabValidator;
    /**
     * Latest purchase state; only the debug-build observer in onCreate sets it, and
     * consumePurchases reads it.
     */
    private IabPurchaseState inventory;

    /**
     * Cancelled on the background thread and cleared when the view is destroyed.
     */
    private Runnable pendingTask;
    private ViewStub emptyViewStub;
    private View emptyView;

    /**
     * Reacts only to successful event type 177 that carries a TemplateContainer. It stores the
     * template, switches the entrance mode and opens the image selector on tab 4, then finishes
     * the host activity.
     */
    private final TemplateCallback templateListener = new TemplateCallbackAdapter() {
        @Override
        public void onEvent(TemplateEvent event) {
            // Events with other codes, failed events and payloads that are not template containers
            // are ignored.
            if (event.code == 177
                    && event.success
                    && event.payload instanceof TemplateContainer)
            {
                // A null context means the fragment is no longer attached, so nothing is launched.
                Context context = getContext();
                if (context == null)
                {
                    return;
                }

                // The template and the template entrance mode are stored in shared state before
                // the selector starts, and the intent carries tab 4.
                ImageContainer.getInstance().setTemplateContainer((TemplateContainer) event.payload);
                AppConfig.entranceMode = AppConfig.ENTRANCE_TEMPLATE;

                Intent intent = new Intent();
                intent.putExtra("from_sticker_store", true);
                intent.putExtra("tab", 4);
                // Picks the selector class with the same flag that openImageSelector checks.
                if (ImageContainer.getInstance().isEnableImageSelectWithLayout()) {
                    intent.setClass(context, ImageSelectorWithLayout.class);
                }else {
                    intent.setClass(context, ImageSelector.class);
                }
                context.startActivity(intent);
                // The host is finished only when the context really is an Activity.
                if (context instanceof Activity)
                {
                    ((Activity)context).finish();
                }
            }
        }
    };

    /**
     * Created only by setupIab in debug builds; disposed and set to null after a setup failure, a
     * query failure or the consumption pass.
     */
    private BillingHelper iabHelper = null;

    /**
     * Template messages sent from onTemplateClick go to this handler, which was built around
     * templateListener.
     */
    private TemplateHandler templateLoader = new TemplateHandler(templateListener);

    /**
     * The back listener is set on the new instance before it is attached.
     */
    public static StoreManagerFragment newInstance(BackListener listener)
    {
        StoreManagerFragment fragment = new StoreManagerFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a StoreManagerActivity.
        this.activity = (StoreManagerActivity) activity;
    }

    @Override
    public void onDetach()
    {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Builds the client that validatePurchase later uses for server checks of paid items.
        iabValidator = new BillingClientFactory().create(getContext());

        // The downloader is attached before any download can start so that its callbacks reach
        // this view; the bus subscription is also made here and released in onDestroy.
        downloader.attach(this);
        subscribeResourceEvents();
        // Only debug builds keep the latest purchase state, because only the debug consumption
        // pass in consumePurchases reads it.
        if (AppVersion.isDebug()) {
            PurchaseStatusLiveData.getInstance().observe(this,
                    new Observer<IabPurchaseState>() {
                        @Override
                        public void onChanged(@Nullable IabPurchaseState state)
                        {
                            updateInventory(state);
                        }

                        public void updateInventory(IabPurchaseState state)
                        {
                            inventory = state;
                        }

                    });
        }
    }

    @Override
    public void onDestroy()
    {
        // The downloader and bus subscription are released before the base class tears down.
        downloader.detach();
        unsubscribeEvents();

        // Disposing the load chain stops its consumers from touching the adapter after the
        // fragment is destroyed.
        if (loadDisposable != null && !loadDisposable.isDisposed())
        {
            loadDisposable.dispose();
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_store_manager, container, false);
        bindViews(rootView);
        // Loading starts at once, so bindViews must already have created the refresh layout and
        // the adapter that refreshData and the load consumers use.
        refreshData();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // A queued background task is cancelled so it cannot run against a view that no longer
        // exists.
        if (pendingTask != null)
        {
            BackgroundThread.getInstance().cancel(pendingTask);
            pendingTask = null;
        }
        super.onDestroyView();
    }

    private void bindViews(View view)
    {
        // With a null root nothing is bound, and later view access would fail.
        if (view == null)
        {
            return;
        }

        backButton = view.findViewById(R.id.selector_back);
        backButton.setOnClickListener(this);

        // Both stubs are inflated lazily, and only the first time the empty or error state is
        // needed.
        emptyViewStub = (ViewStub) view.findViewById(com.elmevia.collagemaker.R.id.empty_view);
        netErrorStub = (ViewStub) view.findViewById(R.id.net_error);

        initSwipeRefresh(view);

        initRecyclerView(view);
    }

    private void initRecyclerView(View view)
    {
        recyclerView = (RecyclerView) view.findViewById(R.id.manager_recycle);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ManagerAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void initSwipeRefresh(View view)
    {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        // The indicator travels from the base offset down to four times that offset; for example,
        // a 40 px offset gives a range of 40 px to 160 px.
        int indicatorInitial = getResources().getDimensionPixelOffset(R.dimen.sns_swipe_refresh_offset);
        int indicatorEnd = indicatorInitial * 4;
        swipeRefreshLayout.setProgressViewOffset(false, indicatorInitial, indicatorEnd);
        swipeRefreshLayout.setColorSchemeColors(
                0xFF008000,
                Color.RED,
                0xFFFFA500,
                Color.YELLOW);
        // The spinner shows right away because onCreateView calls refreshData right after binding.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    public void showEmptyView()
    {
        // Inflates the stub on the first call and reuses the inflated view after that.
        inflateEmptyView();
        emptyView.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView()
    {
        if (emptyView != null)
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void inflateEmptyView()
    {
        // A ViewStub can be inflated only once, so the cached view is returned instead of
        // inflating again.
        if (emptyView != null)
        {
            return;
        }

        emptyView = emptyViewStub.inflate();
    }

    // errorType 1: no network, otherwise: loading failed
    private void showErrorMessage(int errorType)
    {
        // Inflates the error view on first use; the error text and retry button it sets up are
        // needed below.
        inflateErrorView();

        if (1 == errorType)
        {
            errorText.setText(TheApplication.getAppContext().getText(R.string.my_item_no_internet));
        }
        else
        {
            errorText.setText(TheApplication.getAppContext().getText(R.string.my_item_loading_failed));
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView()
    {
        if (errorView != null)
        {
            errorView.setVisibility(View.GONE);
        }
    }

    private void inflateErrorView()
    {
        if (errorView != null)
        {
            return;
        }

        // The error text and retry button are looked up once and the retry button is routed to
        // onClick.
        errorView = netErrorStub.inflate();
        errorText = (TextView) errorView.findViewById(R.id.error_text);
        retryButton = (TextView) errorView.findViewById(R.id.retry_btn);

        retryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (R.id.selector_back == id)
        {
            // In debug builds the back button does not leave the screen: it starts IAB setup,
            // which consumes known purchases, and shows a toast.
            if (AppVersion.isDebug()) {
                setupIab();
                ToastUtils.show(getActivity(), "consume all item! please clear data & delete sd card file");
            }else {
                if (listener != null)
                    listener.onBack();
            }
        }
        else if (R.id.retry_btn == id)
        {
            // Retry clears both overlays and reloads through the same path as a pull to refresh.
            hideEmptyView();
            hideErrorView();
            refreshData();
        }
    }

    private void refreshData()
    {
        if (swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Without a network, the no-network message (type 1) is shown and the spinner stops
        // without any load being attempted.
        if (!NetworkUtils.isNetworkConnected(getActivity()))
        {
            showErrorMessage(1);
            swipeRefreshLayout.setRefreshing(false);
        }
        else
        {
            fetchResources();
        }
    }

    private void sortByDownloadTime(List<BaseResourcesInfo> list) {
        // Sorts newest first: the item with the larger downLoadTime comes earlier. For l=100 and
        // r=200 the comparator returns 1, so 200 goes ahead of 100. Equal times return 0 and keep
        // their order, because Collections.sort is stable.
        Collections.sort(list, new Comparator<BaseResourcesInfo>()
        {
            @Override
            public int compare(BaseResourcesInfo l, BaseResourcesInfo r)
            {
                if (r.downLoadTime > l.downLoadTime) {
                    return 1;
                } else if (r.downLoadTime < l.downLoadTime) {
                    return -1;
                }

                return 0;
            }
        });
    }

    private Observable<IabPurchaseState> observeResources(LifecycleOwner owner) {
        // The LiveData observer is registered only when the chain subscribes to this Observable.
        return Observable.create((ObservableOnSubscribe<IabPurchaseState>) emitter -> subscribeResources(owner, emitter));
    }

    private static void subscribeResources(LifecycleOwner owner, ObservableEmitter<IabPurchaseState> emitter) throws Exception {
        // LiveData.observe must run on the main thread; in fetchResources the flatMap that
        // subscribes here comes after observeOn(mainThread).
        PurchaseStatusLiveData.getInstance().observe(owner,state -> {
            emitResource(emitter, state);
        });

    }

    private static void emitResource(ObservableEmitter<IabPurchaseState> emitter, IabPurchaseState state) {
        // Emits the first state and completes. Completing disposes the emitter, so later LiveData
        // values fail this check and are dropped even though the observer stays registered until
        // the owner is destroyed.
        if (!emitter.isDisposed()) {
            emitter.onNext(state);
            emitter.onComplete();
        }
    }

    private void fetchResources() {
        // subscribeOn(io) puts loadInfoList and filterPurchased on an IO thread. The observeOn
        // before flatMap moves the purchase state wait and mergeResources to the main thread, and
        // the final observeOn keeps the consumers there. The status from filterPurchased does not
        // reach flatMap, which always waits for a purchase state.
        loadDisposable = InAppMaterialLoader.loadInfoList()
                .map(list -> StoreManagerFragment.this.filterPurchased(list))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(status -> StoreManagerFragment.this.observeResources(StoreManagerFragment.this.activity))
                .map(state -> StoreManagerFragment.this.mergeResources(state))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>()
                {
                    @Override
                    public void accept(Integer status) throws Exception
                    {
                        // The view may have gone while loading ran, so the adapter and views are
                        // not touched then.
                        if (isUnavailable())
                        {
                            return;
                        }

                        hideErrorView();
                        adapter.setItems(downloadedList, resourceList, featuredList);
                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);

                        // The empty view is shown when all lists are empty; otherwise it is
                        // hidden, but only if it was ever inflated.
                        if (adapter.getItemCount() == 0)
                        {
                            showEmptyView();
                        }
                        else if (emptyView != null)
                        {
                            hideEmptyView();
                        }
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        if (isUnavailable())
                        {
                            return;
                        }

                        // Posts the error display to the main handler instead of updating the
                        // views inside the consumer.
                        mainHandler.post(() -> showError());
                    }

                    private void showError()
                    {
                        // Type 2 selects the loading-failed message.
                        showErrorMessage(2);
                        if (swipeRefreshLayout != null)
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Returns 1 for a null or empty list and leaves the lists as they are. Otherwise it queries
     * the inventory synchronously on the IO thread. If the inventory is null or empty, the
     * previous downloadedList and purchaseMap are also kept.
     */
    private Integer filterPurchased(List<BaseResourcesInfo> list) throws Exception {
        if (list == null || list.size() == 0)
        {
            return 1;
        }

        Inventory inv = queryInventory(null, null);
        if (inv != null && !inv.isEmpty())
        {
            downloadedList.clear();
            purchaseMap.clear();
            for (BaseResourcesInfo info : list)
            {
                if (inv.hasPurchase(info.product_id))
                {
                    IabPurchase purchase = inv.getPurchase(info.product_id);
                    // The item's downLoadTime is replaced by the purchase time so that the later
                    // sort orders purchased items by when they were bought.
                    info.downLoadTime = purchase.getPurchaseTime();
                    downloadedList.add(info);
                    purchaseMap.put(info.product_id, purchase);
                }
            }
        }

        return 0;
    }

    /**
     * Runs on the main thread. It rebuilds resourceList from all local resources, drops items
     * whose product id is in the purchase state (unless the user is premium), drops items already
     * in downloadedList, and sorts both lists newest first.
     */
    private Integer mergeResources(IabPurchaseState state) throws Exception {
        if (isUnavailable())
        {
            return 1;
        }

        List<BaseResourcesInfo> list = ResourceInfoHelper.getAllResources();
        resourceList.clear();
        IabManager.PremiumPayInfo premiumInfo = IabManager.getInstance().getPremiumPayInfo();
        // Example: if the state's product ids are {"a"}, an item with product_id "a" is removed
        // and an item with an empty product id stays; premium users keep every item.
        if (list != null && state != null && state.getProductIds() != null && !premiumInfo.isPremium()) {
            ListIterator<BaseResourcesInfo> listit = list.listIterator();
            while (listit.hasNext()) {
                BaseResourcesInfo info = listit.next();
                if (!TextUtils.isEmpty(info.product_id)
                        && state.getProductIds().contains(info.product_id)) {
                    listit.remove();
                }
            }
        }
        if (list != null) {
            resourceList.addAll(list);
        }

        if (downloadedList == null || resourceList == null)
        {
            return 1;
        }

        for (BaseResourcesInfo info : downloadedList)
        {
            // contains and remove rely on BaseResourcesInfo equality to match a purchased item
            // with its entry in the full list.
            if (resourceList.contains(info))
            {
                resourceList.remove(info);
            }
        }

        sortByDownloadTime(downloadedList);
        sortByDownloadTime(resourceList);
        return 0;
    }

    private Inventory queryInventory(List<String> moreSkus, List<String> consumeSkus)
    {
        // Returns null when the fragment is detached or the activity has no purchase helper;
        // filterPurchased treats null as having no purchases.
        if (activity != null && activity.getPurchaseHelper() != null)
        {
            return activity.getPurchaseHelper().queryInventory(moreSkus, consumeSkus);
        }

        return null;
    }

    @Override
    public void onRefresh()
    {
        refreshData();
    }

    @Override
    public void onOpenClick(final BaseResourcesInfo info)
    {
        if (info == null)
        {
            return;
        }

        // Asks for confirmation. On confirm, the local resource is deleted and the item is taken
        // out of the adapter's middle list.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.remove_text)
                .setMessage(R.string.store_remove_package)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (adapter == null)
                                {
                                    return;
                                }

                                // The cast throws ClassCastException if the item is not a
                                // ResourceRepository.
                                ResourceInfoHelper.deleteLocalResource((ResourceRepository) info);

                                // The item is removed from the list the adapter returns as its
                                // middle items, and then the whole list is redrawn.
                                List<BaseResourcesInfo> items = adapter.getMiddleItems();
                                if (items.contains(info))
                                    items.remove(info);
                                adapter.notifyDataSetChanged();

                                // If that was the last row, the empty view is shown.
                                if (adapter.getItemCount() == 0)
                                    showEmptyView();
                            }
                        });

        builder.show();
    }

    @Override
    public void onDownloadClick(BaseResourcesInfo info)
    {
        if (info == null)
        {
            return;
        }

        this.pendingInfo = info;

        if (!PermissionUtils.hasStoragePermission(getContext()))
        {
            if (permissionRequest == null)
            {
                // The requester is created on the first request and reused after that.
                permissionRequest = new PermissionRequester(getActivity(), R.string.permission_store_dialog_hint, (byte) 1);
            }

            permissionRequest.requestPermissions(new PermissionRequester.PermissionCallback() {
                @Override
                public void onPermissionGranted()
                {
                    // Reads pendingInfo when the callback runs, so it opens whatever item was
                    // clicked most recently.
                    openResource(pendingInfo);
                }

                @Override
                public void onShowRequestPermissionRationale(){}

                @Override
                public void onDeniedNeverAsk()
                {
                    // Shows the storage permission dialog hosted by this fragment.
                    PermissionUtils.showStoragePermissionDialog(StoreManagerFragment.this);
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else
        {
            openResource(pendingInfo);
        }
    }

    private void openResource(BaseResourcesInfo info)
    {
        // The cast assumes every item reaching this point is a ResourceRepository. Paid items are
        // validated on the server before downloading.
        if (ResourceInfoHelper.isNeedToPayMaterial((ResourceRepository) info))
        {
            // The purchase looked up by product id may be null; validatePurchase then sends null
            // signed data and a null signature.
            validatePurchase(info, ResourceInfoHelper.getMaterialType((ResourceRepository) info), purchaseMap.get(info.product_id), info.product_id);
        }
        else
        {
            downloadResource(info);
        }
    }

    private void downloadResource(BaseResourcesInfo info)
    {
        if (downloader == null)
        {
            return;
        }

        // An item already downloaded locally is not fetched again.
        if (!ResourceInfoHelper.isDownloadedToLocal((ResourceRepository) info))
        {
            downloader.download(info, ResourceInfoHelper.getDownloadPath((ResourceRepository) info), activity);
        }
    }

    private void validatePurchase(BaseResourcesInfo info, int type, IabPurchase purchase, String productId)
    {
        // The response is cast to IabValidateProductResponse. Only code 0 leads to a download,
        // using the archive URL from the response. Other codes do nothing, errors are only logged,
        // and the subscription is not kept.
        iabValidator.validateProduct(type, purchase != null ? purchase.getSignedData() : null, purchase != null ? purchase.getSignature() : null, productId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Object>() {
                    @Override
                    public void onNext(Object response)
                    {
                        handleResponse((IabValidateProductResponse)response);
                    }

                    public void handleResponse(IabValidateProductResponse response)
                    {
                        if (response.getCode() != null && response.getCode().intValue() == 0)
                        {
                            String url = response.getData().getUrl();
                            // The URL is stored on the item before the availability check, so it
                            // stays there even when the view is gone and the download is skipped.
                            info.archivesUrl = url;

                            if (isUnavailable())
                            {
                                return;
                            }

                            downloadResource(info);
                        }
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        CrashlyticsUtils.logException(e);
                    }

                    @Override
                    public void onComplete(){}

                    @Override
                    public void onSubscribe(Disposable d){}
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_INSTALL_PERMISSION:
            {
                // Resumes the pending item only if storage permission was granted while the
                // fragment was away; every other request code goes to the base class.
                if (pendingInfo != null && PermissionUtils.hasStoragePermission(getContext()))
                {
                    openResource(pendingInfo);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * These two StoreView callbacks are left with no effect here; the list comes from
     * fetchResources instead.
     */
    @Override
    public void onItemsLoaded(List<BaseResourcesInfo> list, boolean isRefresh){}

    @Override
    public void onLoadFailed(){}

    @Override
    public Handler getHandler()
    {
        // Lets the downloader post its callbacks onto the main thread.
        return mainHandler;
    }

    @Override
    public void onItemDownloaded(BaseResourcesInfo info, String savePath)
    {
        // Sets archieveState to 2 and records the save path, registers the item as a local
        // resource, then redraws the list. The cast requires a ResourceRepository.
        info.archieveState = 2;
        info.archivesPath = savePath;
        ResourceInfoHelper.addLocalResource((ResourceRepository) info);

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTemplateClick(BaseResourcesInfo info)
    {
        if(info == null)
        {
            return;
        }

        // Each supported resource type opens its own detail dialog with mode byte 1; items of any
        // other type do nothing.
        if(info instanceof BackgroundResourcesInfo)
        {
            BackgroundResourceDetailDialog dialog = BackgroundResourceDetailDialog.newInstance((BackgroundResourcesInfo) info,
                    null, (byte) 1, createBackgroundListener(), null, false);
            // commitAllowingStateLoss lets the dialog be added even after state has been saved,
            // where a plain commit would throw.
            getChildFragmentManager().beginTransaction().add(dialog, "BeijingResourceDetailDialog").commitAllowingStateLoss();
        }
        else if(info instanceof StickerInfo)
        {
            StickerPreViewDialogFragment fragment = StickerPreViewDialogFragment.newInstance((StickerInfo)info, (byte) 1, null, createStickerListener(), null, false);
            DialogUtils.showDialog(getChildFragmentManager(), fragment, "StickerPreViewDialogFragment");
        }
        else if(info instanceof TemplateInfo)
        {
            PostGroupDetaildialog detaildialog = PostGroupDetaildialog.newInstance((TemplateInfo) info, (byte) 1, new TemplateBundleFragment.OnTemplateClickListener() {
                @Override
                public void onTemplateClick(TemplateInfo info) {
                    if (info == null) {
                        return;
                    }
                    // Wraps the chosen template in a message with what 8977 and event code 177,
                    // the code that templateListener acts on.
                    sendMessage(templateLoader, 8977,
                            TemplateMessageFactory.create(177, info));
                }
            }, false);
            DialogUtils.showDialog(getChildFragmentManager(), detaildialog, "PostGroupDetaildialog");
            // Records a use of the template with its id and category.
            MaterialLog.logUse(2, 1, info.id, GridRankUtils.Resolver.getResourceCategory(info));
        }
        else if(info instanceof FilterGroupInfo)
        {
            FilterGroupDetailDialog dialog = FilterGroupDetailDialog.newInstance((FilterGroupInfo)info, (byte) 1, createFilterListener(), null, false);
            getChildFragmentManager().beginTransaction().add(dialog, "filterGroupDetailDialog").commitAllowingStateLoss();
        }
    }

    protected void sendMessage(Handler handler, int what, Object message)
    {
        if(handler != null)
        {
            // Message.obtain takes a pooled message; a null handler means nothing is sent.
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = message;
            handler.sendMessage(msg);
        }
    }

    private BaseDetailDialog.SelectListener createStickerListener()
    {
        // Marks a downloaded sticker and redraws the list. Using a sticker selects its package and
        // opens the selector on tab 0.
        return new BaseDetailDialog.SelectListener<StickerInfo>() {
            @Override
            public void onDownloaded(StickerInfo info, final String saveDir)
            {
                if (info == null) {
                    return;
                }

                StickerResourceManager.markDownloaded(info, saveDir);

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onUse(final StickerInfo info)
            {
                if (info == null)
                {
                    return;
                }

                AppConfig.setSelectedPackage(info.packageName);
                openImageSelector(false, 0);
            }
        };
    }

    private BaseDetailDialog.SelectListener createBackgroundListener()
    {
        return new BaseDetailDialog.SelectListener<BackgroundResourcesInfo>() {
            @Override
            public void onDownloaded(BackgroundResourcesInfo info, String saveDir)
            {
                // A null save directory is ignored; otherwise the same local registration as a
                // StoreActions download is used.
                if (saveDir == null) {
                    return;
                }

                onItemDownloaded(info, saveDir);
            }

            @Override
            public void onUse(final BackgroundResourcesInfo info)
            {
                if (info == null)
                {
                    return;
                }

                AppConfig.setSelectedPackage(info.packageName);
                // Background use selects its package and opens the selector on tab 3.
                openImageSelector(false, 3);
            }
        };
    }

    private BaseDetailDialog.SelectListener createFilterListener()
    {
        return new BaseDetailDialog.SelectListener<FilterGroupInfo>() {

            @Override
            public void onDownloaded(FilterGroupInfo info, String saveDir)
            {
                if (saveDir == null) {
                    return;
                }

                // Filter downloads with a save directory are registered the same way as
                // backgrounds.
                onItemDownloaded(info, saveDir);
            }

            @Override
            public void onUse(final FilterGroupInfo info)
            {
                if (info == null)
                {
                    return;
                }

                AppConfig.setSelectedPackage(info.packageName);
                // Filter use opens the selector on tab 2 with the editor flag, then offers an
                // install prompt when the filter is neither stored locally nor supported.
                openImageSelector(true, 2);

                if (!ResourceInfoHelper.isDownloadedToLocal((ResourceRepository) info) && !info.isSupport())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.tip);
                    builder.setMessage(R.string.roidapp_imagelib_filter_not_suppert_message);
                    builder.setNegativeButton(R.string.base_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(R.string.base_install,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    InstallHelper.startInstall();
                                }
                            });
                    builder.show();
                }
            }
        };
    }

    /**
     * Does nothing when detached. When the host came from the main page, it resets the shared
     * image state and starts a selector on the given tab; otherwise it sets result 110. In both
     * cases it finishes the host.
     */
    public void openImageSelector(boolean gotoEditor, int selectTab)
    {
        if (activity == null)
        {
            return;
        }

        if (activity.isFromMainPage())
        {
            ImageContainer.getInstance().reset();
            ImageContainer.getInstance().setImages(null);

            Intent intent = new Intent();
            if (ImageContainer.getInstance().isEnableImageSelectWithLayout()) {
                intent.setClass(activity, ImageSelectorWithLayout.class);
            }else {
                intent.setClass(activity, ImageSelector.class);
            }
            intent.putExtra("tab", selectTab);
            // Any tab other than 0 also asks the selector for image item selection mode.
            if(selectTab != 0)
            {
                intent.putExtra("item_selection_mode", ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS);
            }
            // The tab is mapped to a tab type: 2 stays 2, 3 stays 3, and every other tab becomes
            // 1, so the sticker tab 0 gives 1.
            AppConfig.selectedTabType = mapTabType(selectTab);
            intent.putExtra("from_sticker_store", true);
            if (gotoEditor)
            {
                intent.putExtra("from_filter_store", true);
            }
            startActivity(intent);
        }
        else
        {
            activity.setResult(110);
        }

        activity.finish();
    }

    public void setListener(BackListener listener)
    {
        this.listener = listener;
    }

    private void subscribeResourceEvents()
    {
        // Listens for resource info events on the bus and redraws the list only for template
        // items. Errors are received and ignored.
        resourceDisposable = RxBus.getInstance()
                .observe(ResourceInfoHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResourceInfoHolder>() {
                    @Override
                    public void accept(ResourceInfoHolder holder) throws Exception {
                        handleHolder(holder);
                    }

                    public void handleHolder(ResourceInfoHolder holder) throws Exception{
                        if (holder.getResourceInfo() instanceof TemplateInfo && adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception
                    {
                        handleError(e);
                    }

                    public void handleError(Throwable e) throws Exception{
                    }
                });
    }

    private void unsubscribeEvents()
    {
        if (resourceDisposable == null)
        {
            return;
        }

        // The subscription is handed to DisposableManager before it is disposed; clearing the
        // field makes a second call return early.
        DisposableManager.add(resourceDisposable);
        resourceDisposable.dispose();
        resourceDisposable = null;
    }

    private void setupIab()
    {
        // Debug only: sets up a new billing helper, queries the inventory asynchronously and
        // consumes the purchases. Any failure in setup or in the query disposes the helper.
        if (AppVersion.isDebug())
        {
            iabHelper = new BillingHelperFactory().create();
            iabHelper.startSetup(new SetupFinishedListener()
            {
                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    if (result.isSuccess())
                    {
                        try
                        {
                            iabHelper.queryInventoryAsync(new QueryInventoryListener()
                            {
                                @Override
                                public void onQueryInventoryFinished(IabResult r, final Inventory inventory)
                                {
                                    if (r.isSuccess())
                                    {
                                        // With no scheduler, the Completable runs consumePurchases
                                        // on whatever thread delivers the inventory result.
                                        Completable.create(new CompletableOnSubscribe()
                                        {
                                            @Override
                                            public void subscribe(CompletableEmitter emitter)
                                                    throws Exception
                                            {
                                                consumePurchases(inventory);
                                                emitter.onComplete();
                                            }
                                        }).subscribe();
                                    }
                                    else
                                    {
                                        if (iabHelper != null)
                                        {
                                            iabHelper.dispose();
                                            iabHelper = null;
                                        }
                                    }

                                }
                            });
                        }
                        catch (Exception e)
                        {
                            // An exception from starting the async query is only logged, and the
                            // helper is left as it is.
                            CrashlyticsUtils.logException(e);
                        }

                    }
                    else
                    {
                        if (iabHelper != null)
                        {
                            iabHelper.dispose();
                            iabHelper = null;
                        }
                    }
                }
            });
        }
    }

    private void consumePurchases(Inventory inventory)
    {
        if (purchaseMap != null)
        {
            // Collects the purchases from purchaseMap plus the purchase in each product state of
            // the debug-tracked state, then consumes each one.
            List<Purchase> list = new ArrayList<>();
            // The cast throws ClassCastException if a stored IabPurchase is not a Purchase.
            for (IabPurchase p : purchaseMap.values()) list.add((Purchase) p);
            IabPurchaseState inventoryclone = this.inventory;
            if (inventoryclone != null)
            {
                for (Map.Entry<String, ProductState> entry : inventoryclone.getProductStates().entrySet())
                {
                    list.add(entry.getValue().getPurchase());
                }
            }
            try
            {
                // The try wraps the whole loop, so the first IabException stops every later
                // consumption.
                for (Purchase p : list) iabHelper.consume(p, null);
            }
            catch (IabException e)
            {
                // debug-only consumption, failures are ignored
            }

        }
        // The helper is disposed and cleared after the pass, whatever its outcome.
        if (iabHelper != null)
        {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    private int mapTabType(int selectTab) {
        // Tabs 2 and 3 keep their number; every other tab, including 0 and 4, maps to 1.
        switch (selectTab) {
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 1;
        }
    }
}
