/*
 * Shows a full-screen paywall dialog whose content is a web page, and connects that page to the
 * billing layer. onCreate reads SKU ids, page URLs and flags; onCreateView builds the WebView and
 * starts billing setup. A successful setup queries store prices on an IO thread, stores them in
 * fields and loads the primary page, which reads them through the "pgClient" JavaScript bridge and
 * asks for purchases through it. Purchase callbacks record the result, start server validation,
 * show a result dialog and either load the secondary page or dismiss. PremiumPageTracker holds the
 * load state and visible time of the current page for the enter and leave logs.
 */
package com.bravonex.app.release;

import android.app.Dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.appsflyer.AppsFlyerLib;
import com.bravonex.app.R;
import com.bravonex.app.common.AppChannelUtils;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.iab.api.ApiService;
import com.bravonex.app.iab.cache.BillingErrorDialog;
import com.bravonex.app.iab.cache.BillingPresenter;
import com.bravonex.app.iab.cache.PurchasePresenter;
import com.bravonex.app.iab.client.BillingClientFactory;
import com.bravonex.app.iab.model.Purchase;
import com.bravonex.app.iab.model.SkuDetails;
import com.bravonex.app.infoc.InfocChecker;
import com.bravonex.app.magiccubeconfig.CubeCfgDataWrapper;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.events.StoreUpdateEvent;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.bus.base.BusEvent;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TaskQueue;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.dialogs.DialogTemplate02;
import com.bravonex.baselib.dialogs.DialogTemplate08;
import com.bravonex.baselib.gridlog.PremiumActivityLog;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;
import com.bravonex.baselib.support.VideoProfiles;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.AppPrefUtils;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.baselib.util.event.PremiumPurchaseEvent;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Implements View.OnClickListener only to dismiss on the close button id; all other clicks are
 * wired to their own listeners.
 */
public class NewPremiumDlgFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = NewPremiumDlgFragment.class.getSimpleName();

    /**
     * The only value passed through the arguments Bundle; onCreate reads it with a default of
     * true, so a missing Bundle still disables the watermark after purchase.
     */
    public static final String EXTRA_DISABLE_WATERMARK = TAG + ".DisableWatermarkAfterPurchase";

    /**
     * Used as fragment tags for the two dialogs that showResultDialog builds.
     */
    public static final String ACTION_SUBSCRIBE_SUCCESS = TAG + "_SubscribeSuccess";
    public static final String ACTION_SUBSCRIBE_FAILURE = TAG + "_SubscribeFailure";
    /**
     * Created in setupIabManager, so it stays null if onCreateView fell back to the error layout;
     * every use checks for null first.
     */
    private PurchasePresenter iabManager;
    /**
     * Built in onCreate and handed to the presenter in setupIabManager, so onCreate must run
     * before onCreateView; onDestroy clears it.
     */
    private BillingPresenter.ViewCallback iabListener;
    /**
     * Filled with the monthly then the annual SKU in setupIabManager and passed whole to
     * queryInventory.
     */
    private List<String> skuList = new ArrayList<>();

    private int source;
    /**
     * Stays 99 until newInstance calls setEntryIndex; it is sent unchanged with every log call.
     */
    private byte entryIndex = 99;
    private String entryTag;
    /**
     * Store prices as shown to the page: the *Flag strings hold the currency text from
     * formatPrice, the floats the amount. Empty or -1 means not fetched yet, which stops
     * loadYearlyPage and makes loadPageForUrl query again.
     */
    private String monthPriceFlag = "";
    private String yearPriceFlag = "";
    // Default value under all circumstances
    private float monthPrice = -1;
    private float yearPrice = -1;
    /**
     * -1 until the store reports a trial; getParams adds a trial field only when the value is
     * above zero.
     */
    private int monthFreeTrialDays = -1;
    private int yearFreeTrialDays = -1;
    /**
     * The version name times 100, computed in updateSkuDetails and sent to the page; -1 until the
     * prices arrive.
     */
    private int appVersionCode = -1;
    private View loadingView;
    /**
     * Used only by validateSubscription to send the purchase JSON and signature for checking.
     */
    private ApiService iabValidator;
    /**
     * Set to 12 by purchaseYearly or 13 by purchaseMonthly just before the purchase call, so
     * onPurchaseError can tell which plan failed.
     */
    private int purchaseType;
    /**
     * Holds only the latest SKU query from querySkuDetails; onDestroy disposes it so its result no
     * longer reaches this fragment.
     */
    private Disposable disposable;
    private WebView webView;
    /**
     * Set at the end of onCreate; reportPageEnter logs the whole seconds from here to the first
     * enter of the primary page.
     */
    private long startTimeMillis;
    /**
     * Start of the current visible stretch of a loaded page; 0 means no stretch is running, so
     * onPause adds nothing.
     */
    private long pageStartTime = 0;
    /**
     * Starts true, so a connectivity broadcast that reports a connection while connected changes
     * nothing in onNetworkChanged.
     */
    private boolean networkAvailable = true;
    /**
     * Set after the first onResume, so the no-network dialog is offered at most once per fragment
     * instance.
     */
    private boolean hintShown = false;
    /**
     * Reset by onPageStarted and set by the first finish signal, so onPageLoadFinished acts once
     * per load.
     */
    private boolean pageLoaded = false;
    private View noNetworkView;
    private IconFontTextView titleBackView;
    private TextView titleLabel;
    /**
     * Host listener; newInstance sets it only when non-null, and onDestroy clears it so later
     * billing callbacks do not reach the host.
     */
    private PremiumDialogManager.PremiumDialogListener callback;
    /**
     * Source, entry index and entry tag are set as plain fields rather than arguments, so only the
     * watermark flag lives in the Bundle.
     */
    public static NewPremiumDlgFragment newInstance(byte source, byte entryIndex, String entryTag,
                                              final PremiumDialogManager.PremiumDialogListener callback, FragmentManager fm, boolean disableWatermark) {
        NewPremiumDlgFragment newPremiumDlgFragment = new NewPremiumDlgFragment();
        if(callback != null) {
            newPremiumDlgFragment.setCallback(callback);
        }
        newPremiumDlgFragment.setSource(source);
        newPremiumDlgFragment.setEntryIndex(entryIndex);
        newPremiumDlgFragment.setEntryTag(entryTag);
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_DISABLE_WATERMARK, disableWatermark);
        newPremiumDlgFragment.setArguments(args);
        return newPremiumDlgFragment;
    }

    public void setSource(int value) {
        this.source = value;
    }

    public void setEntryIndex(byte value) {
        this.entryIndex = value;
    }

    public void setEntryTag(String value) {
        this.entryTag = value;
    }

    /**
     * Annual and monthly SKU ids from remote config, replaced by separate keys for promotion
     * sources; both go into skuList and every log call.
     */
    private String annualSku;
    private String monthlySku;
    /**
     * Primary and secondary page URLs from preferences; reportPageEnter and reportPageLeave tell
     * the two pages apart by comparing against these.
     */
    private String primaryPageUrl;
    private String secondaryPageUrl;
    /**
     * Read from preferences in onCreate; onSetupSuccess uses it only for promotion sources, where
     * 1 starts the yearly purchase, 2 the monthly one, and any other value neither.
     */
    private int purchaseAction = 0;

    // Last purchase type requested by the page (1: monthly, 2: yearly),
    // retried from the failure dialog.
    private int pendingAction;

    // Whether to disable the watermark preference after a successful purchase
    private boolean disableWatermarkOnSuccess = true;

    /**
     * Sent to the page as supportSlideShow1080P; read from VideoProfiles in onCreate.
     */
    private boolean supports1080P = true;
    /**
     * Created in onCreate for the primary URL, then reset to whichever page loadYearlyPage or
     * loadMonthlyPage loads.
     */
    private PremiumPageTracker pageTracker;

    /**
     * Prepares all state that does not need views: the billing listener, validator, page URLs, SKU
     * ids, purchase action, watermark flag and the start time.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives billing events from PurchasePresenter; the setup, error and finished callbacks
        // drive the rest of the flow, the other callbacks are empty.
        iabListener = new BillingPresenter.ViewCallback() {
            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onSetupSuccess() {
                // Prices are queried as soon as billing is ready; the query's success path loads
                // the primary page. Promotion sources may also start a purchase right away without
                // waiting for the page.
                querySkuDetails();
                if (isPromotionSource()) {
                    if (purchaseAction == 1) {
                        purchaseYearly();
                    } else if (purchaseAction == 2) {
                        purchaseMonthly();
                    }
                }
            }

            @Override
            public void onSetupFailure() {
                // Shows the no-network hint and an error dialog with code -1015, and logs that
                // code as the purchase result.
                setNoNetworkHintVisible(View.VISIBLE, "IabHelper setup error");
                showPurchaseError(-1015);
                logPurchaseResult(-1015);
            }

            @Override
            public void onProductReady(Purchase purchase, int product_id, int source) {

            }

            @Override
            public void onPurchaseCompleted(IabResult result, Purchase info, int purchase_sku, final int cancel_source) {

            }

            @Override
            public void onPurchaseError(int code, IabResult info) {
                // Codes 10001 and 200000 get the failure dialog with its retry button; any other
                // code gets the generic error dialog with the code appended. BillingErrorDialog is
                // shown in both cases.
                if (code == 10001 || code == 200000) {
                    showResultDialog(2);
                } else {
                    showPurchaseError(code);
                }
                BillingErrorDialog.showError(getActivity(), code);
                logPurchaseResult(code);
                // purchaseType says which plan failed; values other than 12 and 13 skip this step.
                if (purchaseType == 12) {
                    NewPremiumDlgFragment.this.onPurchaseFinished(12, false, code);
                } else if (purchaseType == 13) {
                    NewPremiumDlgFragment.this.onPurchaseFinished(13, false, code);
                }
            }

            @Override
            public void onPurchaseFinished(IabResult code, Purchase info) {
                // Validation runs in the background and its result only reaches handleResponse, so
                // the steps below run without waiting for it.
                validateSubscription(info.getOriginalJson(), info.getSignature());
                String productId = info.getSku();
                // An empty product id skips the plan branches and their logs, but the purchase is
                // still recorded and success still runs below.
                if (!TextUtils.isEmpty(productId)) {
                    // Stored before the logs because PremiumActivityLog reads the value back from
                    // preferences.
                    AppPreferences.getInstance().setBecamePremiumSource(source);
                    // The plan is chosen from the product id through IabUtils, not from
                    // purchaseType; an id that is neither monthly nor yearly logs nothing here.
                    if (IabUtils.isMonthlySubscription(productId)) {
                        IabUtils.setIabPremiumMonthResult(4097);
                        NewPremiumDlgFragment.this.onPurchaseFinished(13, true, 0);
                        // report
                        if (getActivity() != null) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("sku", productId);
                            // Revenue comes from IabUtils.getSkuPrice for the product id, not from
                            // the prices stored in this fragment.
                            params.put(com.appsflyer.AFInAppEventParameterName.REVENUE, IabUtils.getSkuPrice(productId));
                            AppsFlyerLib.getInstance().logEvent(TheApplication.getAppContext(), com.appsflyer.AFInAppEventType.SUBSCRIBE, params);
                        }
                        PremiumPurchaseEvent.logPremiumPurchase(source, 2, AppChannelUtils.getChannel());
                        PremiumActivityLog log = new PremiumActivityLog((byte)1, (byte)1, productId, (byte)0, (byte)AppPreferences.getInstance().getBecamePremiumSource());
                        log.report();
                    } else if (IabUtils.isYearlySubscription(productId)) {
                        IabUtils.setIabPremiumYearResult(4097);
                        NewPremiumDlgFragment.this.onPurchaseFinished(12, true, 0);
                        // report
                        if (getActivity() != null) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("sku", productId);
                            params.put(com.appsflyer.AFInAppEventParameterName.REVENUE, IabUtils.getSkuPrice(productId));
                            AppsFlyerLib.getInstance().logEvent(TheApplication.getAppContext(), com.appsflyer.AFInAppEventType.SUBSCRIBE, params);
                        }
                        PremiumPurchaseEvent.logPremiumPurchase(source, 1, AppChannelUtils.getChannel());
                        PremiumActivityLog log = new PremiumActivityLog((byte)1, (byte)2, productId, (byte)0, (byte)AppPreferences.getInstance().getBecamePremiumSource());
                        log.report();
                    }
                }

                // Records the purchase and refreshes the premium rules before the success
                // handling, so hosts notified in onPurchaseSuccess already see the new state.
                IabManager.getInstance().recordPurchase(info);
                IabUtils.setPremiumRoleRules();

                // Only when the caller left the watermark flag true, which is also the value when
                // no arguments were passed.
                if (disableWatermarkOnSuccess) {
                    AppPreferences.getInstance().setWatermarkUuserOp(false);
                }
                // Shows the success dialog and loads the secondary page or dismisses; the live
                // data refresh afterwards runs in either case.
                NewPremiumDlgFragment.this.onPurchaseSuccess();
                PurchaseStatusLiveData.getInstance().refreshPurchase("buy new premium");
            }
        };

        // Built from the context at creation time and used only by validateSubscription.
        iabValidator = new BillingClientFactory().create(getContext());
        primaryPageUrl = AppPrefUtils.getPrimaryUrl();
        secondaryPageUrl = AppPrefUtils.getSecondaryUrl();
        pageTracker = new PremiumPageTracker(primaryPageUrl);
        // Remote config values for the normal SKU ids, with built-in fallbacks when the keys are
        // absent.
        annualSku = CubeCfgDataWrapper.getString("premiumplan", "annual_id", "com.elmevia.collagemaker.annual");
        monthlySku = CubeCfgDataWrapper.getString("premiumplan", "month_id", "com.elmevia.collagemaker.monthly");
        // Promotion sources read their own config keys and fully replace the ids read just above.
        if (isPromotionSource()) {
            annualSku = CubeCfgDataWrapper.getString("premiumplan", "splash_annual_id", "com.elmevia.collagemaker.annual");
            monthlySku = CubeCfgDataWrapper.getString("premiumplan", "splash_month_id", "com.elmevia.collagemaker.monthly");
        }
        purchaseAction = AppPrefUtils.getPurchaseAction();
        supports1080P = VideoProfiles.isFullHd();

        // Arguments are absent when the fragment was not built by newInstance; the field then
        // keeps its default of true.
        if (getArguments() != null) {
            disableWatermarkOnSuccess = getArguments().getBoolean(EXTRA_DISABLE_WATERMARK, true);
        }
        // Taken last in onCreate, so the primary page's first enter log counts seconds from here.
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Sources 16 to 21 and 27 select the promotion SKU keys and allow the automatic purchase after
     * setup; every other source does neither.
     */
    private boolean isPromotionSource() {
        return 16 == source
                || 17 == source
                || 18 == source
                || 19 == source
                || 20 == source
                || 21 == source
                || 27 == source;

    }

    /**
     * Inflates the paywall, wires the WebView and back key, then starts billing setup, which later
     * loads the page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Any exception while building the views, for example one from WebView inflation, swaps in
        // the error layout; iabManager then stays null and no page is loaded.
        try {
            view = inflater.inflate(R.layout.fragment_new_premium_h5_dlg, container, false);
            initViews(view);
            setupIabManager();
            // Relies on the dialog already existing, which DialogFragment creates before asking
            // for the view.
            setupBackKeyListener();
        } catch (Exception e) {
            view = inflater.inflate(R.layout.fragment_layout_webview_error, container, false);
            CrashlyticsUtils.logException(e);
        }
        return view;
    }

    /**
     * Registers the connectivity receiver and restarts the stay timer through reportPageEnter
     * whenever the fragment becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerNetworkReceiver();
        reportPageEnter();
        // Shown only on the first resume and only when InfocChecker reports disabled; the positive
        // button logs 46 and opens Wi-Fi settings, the negative button just closes.
        if (!InfocChecker.isEnabled(getContext()) && !hintShown) {
            PremiumPlanLog.logOperationTagged((byte) 45, (byte) source, entryTag,
                    entryIndex, AppChannelUtils.getChannel(), annualSku, monthlySku,
                    (byte) 2);
            NetworkUtils.showNetworkDialogWithCallbacks(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PremiumPlanLog.logOperationTagged((byte) 46, (byte) source, entryTag,
                            entryIndex, AppChannelUtils.getChannel(), annualSku, monthlySku,
                            (byte) 2);
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                    try {
                        // Opening settings can throw when no activity handles the intent, so the
                        // exception is logged instead of crashing.
                        startActivity(intent);
                    } catch (Exception e) {
                        CrashlyticsUtils.logException(e);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // Set even when the dialog was not shown, so a later resume never shows it.
        hintShown = true;
    }

    /**
     * Adds the visible stretch to the tracker only when the page loaded and its enter event was
     * logged, then clears pageStartTime so a second pause adds nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pageStartTime > 0 && pageTracker != null && pageTracker.isLoaded() && pageTracker.isPending()) {
            pageTracker.addElapsed(System.currentTimeMillis() - pageStartTime);
            pageStartTime = 0;
        }
        // Pairs with registerNetworkReceiver in onResume, so connectivity changes are handled only
        // while the fragment is resumed.
        unregisterNetworkReceiver();
    }

    /**
     * Clears view references so callbacks that arrive after the view is gone find null and skip
     * their UI work.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView = null;
        }
        if (noNetworkView != null) {
            noNetworkView = null;
        }
        if (titleBackView != null) {
            titleBackView = null;
        }
        if (titleLabel != null) {
            titleLabel = null;
        }
    }

    /**
     * Detaches billing, stops the price query and sends the leave log for the page still being
     * tracked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iabManager != null) {
            iabManager.detachListener();
            iabManager = null;
        }
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // Uses the time accumulated by onPause, which has already run, so the leave log includes
        // the last visible stretch.
        reportPageLeave();
        callback = null;
        iabListener = null;
    }

    /**
     * Called from onCreateView each time the view is built; setup completion arrives in
     * iabListener.onSetupSuccess or onSetupFailure.
     */
    private void setupIabManager() {
        skuList.add(monthlySku);
        skuList.add(annualSku);

        iabManager =  new PurchasePresenter(getActivity(), iabListener, new TaskQueue());
        iabManager.startSetup();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment library sets the dialog's content before onActivityCreated, so the title is dropped here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Stretches the dialog window to full screen with a white background, covering the host
     * screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Forwards activity results to the presenter so the billing flow launched from this fragment
     * receives its outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabManager != null) {
            iabManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Configures the WebView with JavaScript and DOM storage for the page, sets its clients for
     * load tracking and error display, and registers the JavaScript bridge as "pgClient".
     */
    @SuppressLint("JavascriptInterface")
    private void initViews(View root) {
        titleBackView = root.findViewById(R.id.title_back);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPress();
            }
        });
        titleLabel = root.findViewById(R.id.title_label);
        loadingView = root.findViewById(R.id.h5_loading_progress);
        webView = root.findViewById(R.id.premium_webview);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true); // 使用本地存储
        webSettings.setAppCacheEnabled(true); // 使用缓存
        webSettings.setAppCachePath(TheApplication.getAppContext().getCacheDir().getAbsolutePath());

        // Progress 100 is treated as a finished load, in addition to onPageFinished; the
        // pageLoaded flag keeps the two signals from acting twice.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                String url = (view != null) ? view.getUrl() : "null";
                if (newProgress == 100) {
                    NewPremiumDlgFragment.this.onPageLoadFinished(url);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (pageTracker != null) {
                    pageTracker.updateProgress(url, 1);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                // Re-arms onPageLoadFinished for this load.
                pageLoaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                NewPremiumDlgFragment.this.onPageLoadFinished(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The WebView's current page URL is passed rather than the failing request's, so
                // the tracker matches the error by page URL.
                String url = view.getUrl();
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (pageTracker != null) {
                    // Marks the page errored, so isLoaded stays false until the next started load
                    // and onNetworkChanged may reload it.
                    pageTracker.markError(url, true);
                }
                setNoNetworkHintVisible(View.VISIBLE, "web view receive error, url:" + url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        noNetworkView = root.findViewById(R.id.premium_h5_no_network_hint);
        // Callbacks the page reaches through PremiumJsBridge; purchase, detail and join calls run
        // on the main thread, getParams on the thread the WebView calls from.
        PremiumJsBridge bridge = new PremiumJsBridge(new PremiumJsBridge.JsCallback() {
            @Override
            public String getParams() {
                // Builds the JSON the page reads for its prices, e.g.
                // {"source":3,"monthPriceFlag":"$","priceForMonth":4.99,...}; values still at
                // their defaults are sent as they are.
                JSONObject params = new JSONObject();
                try {
                    params.put("source", source);
                    params.put("locale", DialogUtils.getLocaleString());
                    params.put("note", "");
                    params.put("monthPriceFlag", monthPriceFlag);
                    params.put("priceForMonth", monthPrice);
                    params.put("yearPriceFlag", yearPriceFlag);
                    params.put("priceForYear", yearPrice);
                    params.put("appVersion", appVersionCode);
                    params.put("supportSlideShow1080P", supports1080P);
                    // Trial fields are added only when positive, so -1 (not known) and 0 are both
                    // left out.
                    if (yearFreeTrialDays > 0) {
                        params.put("yearFreeTrialDay", yearFreeTrialDays);
                    }
                    if (monthFreeTrialDays > 0) {
                        params.put("monthFreeTrialDay", monthFreeTrialDays);
                    }
                } catch (JSONException ignored) {
                    // ignore
                }
                return params.toString();
            }

            @Override
            public void onPurchaseResult(int type) {
                // Stored before purchasing so the failure dialog's retry button can repeat the
                // same plan. Here 1 means monthly and 2 yearly; other values are stored but start
                // nothing.
                pendingAction = type;
                switch (type) {
                    case 1:
                        purchaseMonthly();
                        break;
                    case 2:
                        purchaseYearly();
                        break;
                }
            }

            @Override
            public void onOpenSubscriptionDetail() {
                openSubscriptionDetail();
            }

            // A non-empty URL logs 52, opens it in a browser and closes the paywall; an empty one
            // logs 51 and only closes it.
            @Override
            public void onJoinResult(String url) {
                if (!TextUtils.isEmpty(url)) {
                    logPurchaseEvent(52);
                    openInBrowser(url);
                    dismissDialog();
                } else {
                    logPurchaseEvent(51);
                    dismissDialog();
                }
            }
        });
        // The page reaches the bridge methods under the name "pgClient"; only methods marked
        // @JavascriptInterface are visible to it.
        webView.addJavascriptInterface(bridge, "pgClient");
    }

    /**
     * Back is handled only on key-up so one press acts once; returning false for other events
     * leaves key-down to the default handling.
     */
    private void setupBackKeyListener() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    handleBackPress();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Marks the tracked page finished, logs the page enter if the fragment is on screen, and hides
     * the spinner.
     */
    private void onPageLoadFinished(String url) {
        // Both finish signals call this, so the flag lets only the first one through for each
        // load.
        if (pageLoaded) return;
        pageLoaded = true;

        if (pageTracker != null) {
            pageTracker.updateProgress(url, 2);
            // When the load finishes while paused, the enter log waits for onResume, which calls
            // reportPageEnter again.
            if (isResumed()) {
                reportPageEnter();
            }
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the inventory query on an IO thread and delivers to the main thread; success stores
     * prices and loads the primary page, failure shows error -1014.
     */
    private void querySkuDetails() {
        disposable = Single.create(new SingleOnSubscribe<Inventory>() {
            @Override
            public void subscribe(SingleEmitter<Inventory> e) throws Exception {
                fetchSkuDetails(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Inventory>() {
            @Override
            public void accept(Inventory inv) throws Exception {
                // Prices are stored only while attached, but loadYearlyPage is still called; it
                // returns early unless earlier prices are already set.
                if (isAdded()) {
                    updateSkuDetails(inv);
                }
                loadYearlyPage();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                setNoNetworkHintVisible(View.VISIBLE, "querySkuDetailAsync error");
                showPurchaseError(-1014);
                logPurchaseResult(-1014);
            }
        });
    }

    /**
     * queryInventory blocks, which is why it runs on the IO thread; a null presenter or null
     * inventory becomes an error on the Single.
     */
    private void fetchSkuDetails(SingleEmitter<Inventory> e) throws Exception {
        Inventory inv = null;
        if (iabManager != null) {
            inv = iabManager.queryInventory(null, skuList);
        }
        if (inv != null) {
            e.onSuccess(inv);
        } else if (!e.isDisposed()) {
            e.onError(new Throwable("inv is null"));
        }
    }

    /**
     * Shows a simple error dialog with the code appended, skipping when the fragment is detached,
     * has no fragment manager or its activity is finishing.
     */
    private void showPurchaseError(int reason) {
        if (this.isDetached()) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            // For example, a setup failure shows the paywall_error text followed by -1015.
            String desc = getResources().getString(R.string.paywall_error) + String.valueOf(reason);

            new DialogTemplate08.Template08Builder()
                    .setDescription(desc)
                    .setPositive(R.string.base_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show(fm, "PremiumDlgError");
        }
    }

    /**
     * Reads both plans' store details, converts them to currency text, amount and trial days,
     * computes appVersionCode and stores the prices.
     */
    private void updateSkuDetails(Inventory inv) {
        if (inv == null) {
            return;
        }

        // Query yearly product price (the plan's store details, owned or not: an unpaid user sees the prices too)
        float yPrice = 0;
        String yPriceFlag = "";
        if (inv.getSkuDetails(annualSku) != null) {
            SkuDetails skuDetails = inv.getSkuDetails(annualSku);
            if (skuDetails != null && !TextUtils.isEmpty(skuDetails.getPrice())) {
                yPriceFlag = formatPrice(skuDetails.getPrice());
                // Micro-units become the display amount, e.g. 4990000 micros gives 4.99. A missing
                // plan leaves its amount at 0 and its currency text empty.
                yPrice = (float)(skuDetails.getPriceAmountMicros() / 1000000d);
                yearFreeTrialDays = skuDetails.getFreeTrialDays();
            }
        }

        // Query monthly product price
        float mPrice = 0;
        String mPriceFlag = "";
        if (inv.getSkuDetails(monthlySku) != null) {
            SkuDetails skuDetails = inv.getSkuDetails(monthlySku);
            if (skuDetails != null && !TextUtils.isEmpty(skuDetails.getPrice())) {
                mPriceFlag = formatPrice(skuDetails.getPrice());
                mPrice = (float) (skuDetails.getPriceAmountMicros() / 1000000d);
                monthFreeTrialDays = skuDetails.getFreeTrialDays();
            }
        }

        String appVerName = DialogUtils.getVersionName(getContext());
        // Expects a version name that parses as a plain decimal number, e.g. "1.5" gives 150.
        appVersionCode = (int) (Float.valueOf(appVerName) * 100);

        updatePriceInfo(mPriceFlag, mPrice, yPriceFlag, yPrice);
    }

    /**
     * Overwrites all four price fields together when any one differs; the end state equals the
     * values passed in.
     */
    private void updatePriceInfo(String monthPriceFlag, float monthPrice, String yearPriceFlag, float yearPrice) {
        if (!this.monthPriceFlag.equals(monthPriceFlag) || this.monthPrice != monthPrice
                || !this.yearPriceFlag.equals(yearPriceFlag) || this.yearPrice != yearPrice) {

            this.monthPriceFlag = monthPriceFlag;
            this.monthPrice = monthPrice;
            this.yearPriceFlag = yearPriceFlag;
            this.yearPrice = yearPrice;
        }
    }

    /**
     * Needs a network; without one it shows a toast and neither purchases nor logs. Otherwise it
     * records type 12, starts the annual purchase and logs event 12.
     */
    private void purchaseYearly() {
        if (!NetworkUtils.isNetworkAvailable()) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                ToastUtils.show3(activity, getString(R.string.base_network_unavailable));
            }
            return;
        }
        // Set before calling purchase so any synchronous error callback already sees it.
        purchaseType = 12;
        if (iabManager != null) {
            iabManager.purchase(annualSku);
        }
        logPurchaseEvent(12);
    }

    /**
     * Same as purchaseYearly for the monthly SKU, recording type 13 and logging event 13.
     */
    private void purchaseMonthly() {
        if (!NetworkUtils.isNetworkAvailable()) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                ToastUtils.show3(activity, getString(R.string.base_network_unavailable));
            }
            return;
        }
        purchaseType = 13;

        if (iabManager != null) {
            iabManager.purchase(monthlySku);
        }

        logPurchaseEvent(13);
    }

    /**
     * Opens the subscription details screen without closing the paywall, then logs event 14.
     */
    private void openSubscriptionDetail() {
        SubscriptionDetailsActivity.launch(getActivity());
        logPurchaseEvent(14);
    }

    /**
     * Only the close id dismisses; any other view passed here does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == com.bravonex.videolib.R.id.close) {
            dismissDialog();
        }
    }

    /**
     * Does nothing unless attached with a live fragment manager; state loss is allowed so a
     * dismiss after onSaveInstanceState does not throw.
     */
    private void dismissDialog() {
        if (isAdded()) {
            FragmentManager fm = getFragmentManager();
            if (fm == null || fm.isDestroyed()) {
                return;
            }
            // The overridden dismissAllowingStateLoss also posts a BusEvent before the host
            // listener is told.
            dismissAllowingStateLoss();
            if (callback != null) {
                callback.onDialogDismiss();
            }
        }
    }

    /**
     * Broadcasts a store update, tells the host, shows the success dialog, then moves to the
     * secondary page when it is enabled and configured, otherwise dismisses.
     */
    private void onPurchaseSuccess() {
        RxBus.getInstance().post(new StoreUpdateEvent());
        if (callback != null) {
            callback.OnSubScribeSuccess();
        }
        ((ParentActivity)getActivity()).hideAd();
        showResultDialog(1);
        // Sends the leave log for the primary page before the tracker is reset to the secondary
        // URL.
        if (AppPrefUtils.isPremiumPageEnabled() && !TextUtils.isEmpty(secondaryPageUrl)) {
            reportPageLeave();
            loadMonthlyPage();
        } else {
            dismissDialog();
        }
    }

    public void setCallback(PremiumDialogManager.PremiumDialogListener callback) {
        this.callback = callback;
    }

    /**
     * Sends the purchase JSON and signature for server checking on an IO thread; errors are only
     * logged, and the subscription is not stored.
     */
    private void validateSubscription(String originalJson, String signature) {
        iabValidator.validateSubscription(originalJson, signature)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<IabValidateSubscribeResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Do nothing
                    }

                    @Override
                    public void onNext(IabValidateSubscribeResponse response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashlyticsUtils.logException(e);
                    }

                    @Override
                    public void onComplete() {
                    }

                    private void handleResponse(IabValidateSubscribeResponse response) {
                        Integer code = response.getCode();
                        if (code != null) {
                            int value = code.intValue();
                        }
                    }
                });
    }

    /**
     * Returns the non-numeric part of a store price, e.g. "US$ 29.99": the regex strips all but
     * digits, spaces, dots, commas and bars to get " 29.99", and removing that from the input
     * leaves "US$".
     */
    private String formatPrice(String rawPrice) {
        if (!TextUtils.isEmpty(rawPrice)) {
            Pattern pattern = Pattern.compile("[^0-9| \\.\\,]");
            String result = pattern.matcher(rawPrice).replaceAll("");
            return rawPrice.replace(result.toString(), "");
        } else {
            return "";
        }
    }

    /**
     * Maps operations 12, 13, 14, 51 and 52 to the same action byte; any other value logs action
     * 0.
     */
    private void logPurchaseEvent(int operation) {
        byte action = 0;
        byte src = (byte) source;
        if (operation == 14) {
            action = 14;
        } else if (operation == 12) {
            action = 12;
        } else if (operation == 13) {
            action = 13;
        } else if (operation == 52) {
            action = 52;
        } else if (operation == 51) {
            action = 51;
        }
        byte sid = entryIndex;
        String entry = entryTag;
        // Sources 3, 5, 9, 10, 11 and 34 send the real channel; all others send 0xFF in its place.
        // logPurchaseResult splits the same way.
        if (src == 3 || src == 5 || src == 34 || src == 9 || src == 10 || src == 11) {
            PremiumPlanLog.logOperationTagged(action, src, entry, sid, AppChannelUtils.getChannel(), annualSku, monthlySku, (byte) 2);
        } else {
            PremiumPlanLog.logOperationTagged(action, src, entry, sid, (byte) 0xFF, annualSku, monthlySku, (byte) 2);
        }
    }

    /**
     * Logs operation 41 with the billing error code as the count value, using the same channel
     * split as logPurchaseEvent.
     */
    private void logPurchaseResult(int errorCode) {
        byte src = (byte) source;
        byte sid = entryIndex;
        String entry = entryTag;
        if (src == 3 || src == 5 || src == 34 || src == 9 || src == 10 || src == 11) {
            PremiumPlanLog.logOperationWithCount((byte) 41, src, entry, sid, AppChannelUtils.getChannel(), annualSku, monthlySku, errorCode, (byte) 2);
        } else {
            PremiumPlanLog.logOperationWithCount((byte) 41, src, entry, sid, (byte) 0xFF, annualSku, monthlySku, errorCode, (byte) 2);
        }
    }

    /**
     * Restarts the stay timer for a loaded page and, once per load, logs the enter event: 41 with
     * seconds since onCreate for the primary page, 43 for the secondary one.
     */
    private void reportPageEnter() {
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }
        if (pageTracker == null || !pageTracker.isLoaded()) {
            return;
        }
        // The timer restarts on every call, even when the enter log was already sent, so each
        // resume starts a new stretch for onPause.
        pageStartTime = System.currentTimeMillis();
        // pending means the enter log for this load was sent; resetState clears it when a new page
        // is loaded.
        if (pageTracker.isPending()) {
            return;
        }
        String url = pageTracker.getUrl();
        if (url.equals(primaryPageUrl)) {
            pageTracker.setPending(true);
            // Whole seconds since onCreate, e.g. 12500 ms gives 12.
            int secondsElapsed = (int) ((System.currentTimeMillis() - startTimeMillis) / 1000);
            PremiumPlanLog.logOperationStayed((byte) 41, (byte) source, entryTag,
                    entryIndex, AppChannelUtils.getChannel(), secondsElapsed, annualSku, monthlySku,
                    (byte) 2);
        } else if (url.equals(secondaryPageUrl)) {
            pageTracker.setPending(true);
            PremiumPlanLog.logOperationTagged((byte) 43, (byte) source, entryTag,
                    entryIndex, AppChannelUtils.getChannel(), annualSku, monthlySku,
                    (byte) 2);
        }
    }

    /**
     * Sends the leave log only when an enter log was sent for the current load: 42 for the primary
     * page, 44 for the secondary one, with the accumulated visible seconds.
     */
    private void reportPageLeave() {
        if (pageTracker != null && pageTracker.isLoaded() && pageTracker.isPending()) {
            String url = pageTracker.getUrl();
            // Sums the stretches added by onPause, e.g. 30 s visible, paused, 10 s visible again,
            // paused then destroyed gives 40.
            int secondsElapsed = (int) (pageTracker.getElapsed() / 1000);
            if (url.equals(primaryPageUrl)) {
                PremiumPlanLog.logOperationStayed((byte) 42, (byte) source, entryTag,
                        entryIndex, AppChannelUtils.getChannel(), secondsElapsed, annualSku, monthlySku,
                        (byte) 2);
            } else if (url.equals(secondaryPageUrl)) {
                PremiumPlanLog.logOperationStayed((byte) 44, (byte) source, entryTag,
                        entryIndex, AppChannelUtils.getChannel(), secondsElapsed, annualSku, monthlySku,
                        (byte) 2);
            }
        }
    }

    /**
     * Every dismiss through this path posts an empty BusEvent after the dialog is dismissed.
     */
    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        RxBus.getInstance().post(new BusEvent());
    }

    private ConnectivityReceiver networkReceiver = null;
    /**
     * Forwards connectivity broadcasts to onNetworkChanged; other actions are ignored.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    onNetworkChanged();
                }
        }
    }

    /**
     * Registers once; networkReceiver stays null when there is no activity, so the next onResume
     * tries again.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Activity activity = getActivity();
            if (activity != null) {
                activity.registerReceiver(networkReceiver, filter);
            }
        }
    }

    /**
     * The field is cleared only after a successful unregister, so a missing activity leaves it set
     * and registerNetworkReceiver will not add a second one.
     */
    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        }
    }

    /**
     * The reason string is accepted but not used; only the visibility is applied.
     */
    private void setNoNetworkHintVisible(int visible, String reason) {
        if (noNetworkView != null) {
            noNetworkView.setVisibility(visible);
        }
    }

    /**
     * Acts only on a change of connectivity and only while the tracked page has not loaded:
     * regaining a network hides the hint and reloads that page, losing it shows the hint.
     */
    private void onNetworkChanged() {
        boolean network = NetworkUtils.isNetworkAvailable();
        if (networkAvailable != network) {
            networkAvailable = network;
            if (pageTracker != null && !pageTracker.isLoaded()) {
                if (network) {
                    setNoNetworkHintVisible(View.GONE, "");
                    loadPageForUrl(pageTracker.getUrl());
                } else {
                    setNoNetworkHintVisible(View.VISIBLE, "no network");
                }
            }
        }
    }

    private void openInBrowser(String link) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            activity.startActivity(intent);
        }
    }

    /**
     * Reloads by URL: the primary page needs prices first, so missing prices start a new SKU query
     * whose success loads it; the secondary page loads directly.
     */
    private void loadPageForUrl(String url) {
        if (primaryPageUrl.equals(url)) {
            // -1 is the not-fetched default; a fetched price of 0 passes this check and only an
            // empty currency text triggers the query.
            if (TextUtils.isEmpty(monthPriceFlag) || monthPrice == -1 || TextUtils.isEmpty(yearPriceFlag) || yearPrice == -1) {
                querySkuDetails();
            } else {
                loadYearlyPage();
            }
        } else if (secondaryPageUrl.equals(url)) {
            loadMonthlyPage();
        }
    }

    /**
     * Loads the primary page with a back icon and visible title; it does nothing until both plans
     * have currency text and a fetched amount.
     */
    private void loadYearlyPage() {
        // For example, if the store returned no monthly SKU, the monthly currency text stays empty
        // and the page is never loaded.
        if (TextUtils.isEmpty(monthPriceFlag) || monthPrice == -1 || TextUtils.isEmpty(yearPriceFlag) || yearPrice == -1) {
            return;
        }

        if (titleBackView != null) {
            titleBackView.setText(R.string.iconfont_back);
        }
        if (titleLabel != null) {
            titleLabel.setVisibility(View.VISIBLE);
        }

        if (pageTracker != null) {
            // Resetting clears the error, progress and pending enter log, so the new load starts a
            // fresh enter and leave cycle.
            pageTracker.resetState(primaryPageUrl);
            if (webView != null) {
                webView.loadUrl(pageTracker.getUrl());
            }
        }
    }

    /**
     * Loads the secondary page with a cancel icon and hidden title, only when the premium page
     * preference is on and its URL is set.
     */
    private void loadMonthlyPage() {
        if (!AppPrefUtils.isPremiumPageEnabled() || TextUtils.isEmpty(secondaryPageUrl)) {
            return;
        }

        if (titleBackView != null) {
            titleBackView.setText(R.string.iconfont_cancel);
        }
        if (titleLabel != null) {
            titleLabel.setVisibility(View.GONE);
        }

        if (pageTracker != null) {
            pageTracker.resetState(secondaryPageUrl);
            if (webView != null) {
                webView.loadUrl(pageTracker.getUrl());
            }
        }
    }

    /**
     * WebView history is used first, so back leaves the paywall only from the first page of the
     * history.
     */
    private void handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismissDialog();
        }
    }

    private void onPurchaseFinished(int type, boolean success, int errorCode) {
        // Do nothing
    }

    /**
     * Flag 1 shows the success dialog and flag 2 the failure dialog with a retry button; any other
     * flag is only logged. Failure also logs event 61.
     */
    private void showResultDialog(int flag) {
        String tag = null;
        int imgId;
        int titleId;
        int descId;
        int buttonId;
        DialogInterface.OnClickListener onClickListener = null;
        DialogInterface.OnCancelListener onCancelListener = null;
        if (flag == 1) {
            titleId = R.string.subscription_success_title;
            descId = R.string.premium_description;
            imgId = R.drawable.premium_dialogue_success;
            buttonId = R.string.ss_cta_gotit;
            tag = ACTION_SUBSCRIBE_SUCCESS;
            onClickListener = (dialogInterface, i) -> onSuccessDialogOk(dialogInterface, i);
            onCancelListener = (dialog) -> onSuccessDialogDismissed(dialog);
        } else if (flag == 2) {
            titleId = R.string.subscription_fail_title;
            descId = R.string.subscription_fail_content;
            imgId = R.drawable.premium_dialogue_detention;
            buttonId = R.string.splash_freetrial;
            tag = ACTION_SUBSCRIBE_FAILURE;
            onClickListener = (dialogInterface, i) -> onFailureDialogOk(dialogInterface, i);
            onCancelListener = (dialog) -> onFailureDialogDismissed(dialog);
        } else {
            AppLog.debug("popupPremiumPromotion get unknown type = " + flag);
            return;
        }
        new DialogTemplate02.Builder()
                .setTitleRes(titleId)
                .setContentRes(descId)
                .setImageRes(imgId)
                .setCtaButton(buttonId, onClickListener)
                .setCtaBackgroundRes(R.drawable.premium_gradient_cta_bg_r2dp)
                .setCancelListener(onCancelListener)
                .show(getFragmentManager(), tag);
        if (flag == 2) {
            PremiumPlanLog.logOperationTagged((byte) 61,
                    (byte)source, entryTag, entryIndex, AppChannelUtils.getChannel(),
                    annualSku, monthlySku, (byte) 2);
        }
    }

    /**
     * OK and cancel on the success dialog both report the same dismissal to the host.
     */
    private void onSuccessDialogOk(DialogInterface dialog, int which) {
        if (callback != null) {
            callback.onSubscribeSuccessDialogDismiss();
        }
    }

    private void onSuccessDialogDismissed(DialogInterface dialog) {
        if (callback != null) {
            callback.onSubscribeSuccessDialogDismiss();
        }
    }

    /**
     * Logs 62 and retries the plan the page last asked for: 1 monthly, 2 yearly. A purchase
     * started automatically after setup never sets pendingAction, so its retry does nothing.
     */
    private void onFailureDialogOk(DialogInterface dialog, int which) {
        PremiumPlanLog.logOperationTagged((byte) 62, (byte)source, entryTag,
                entryIndex, AppChannelUtils.getChannel(), annualSku, monthlySku,
                (byte) 2);
        if (pendingAction != 0) {
            switch (pendingAction) {
                case 1:
                    purchaseMonthly();
                    break;
                case 2:
                    purchaseYearly();
                    break;
            }
        }
    }

    /**
     * Cancelling the failure dialog only logs event 63.
     */
    private void onFailureDialogDismissed(DialogInterface dialog) {
        PremiumPlanLog.logOperationTagged((byte) 63, (byte)source, entryTag,
                entryIndex, AppChannelUtils.getChannel(), annualSku, monthlySku,
                (byte) 2);
    }

    /**
     * Tracks one page at a time: which URL, whether its load started, finished or errored, whether
     * its enter log was sent, and how long it was visible.
     */
    private class PremiumPageTracker {
        private String url = "";
        private int progressState = 0; // 0: none, 1: started, 2: finished
        private boolean errored = false;
        private long elapsedMillis = 0;
        /**
         * True once reportPageEnter logged this load; gates the onPause timing and the leave log.
         */
        private boolean pending;

        public PremiumPageTracker(String url) {
            resetState(url);
        }

        /**
         * Forgets everything about the previous page; called from the constructor and before each
         * load.
         */
        public void resetState(String url) {
            this.url = url;
            this.progressState = 0;
            this.errored = false;
            elapsedMillis = 0;
            pending = false;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Updates only for the tracked URL, so a page that reports a different URL, such as after
         * a redirect, leaves the state unchanged. A start clears an earlier error.
         */
        public void updateProgress(String url, int state) {
            if (this.url.equals(url)) {
                if (state == 1) {
                    errored = false;
                }
                this.progressState = state;
            }
        }

        /**
         * Applies only when the URL matches the tracked one.
         */
        public void markError(String url, boolean error) {
            if (this.url.equals(url)) {
                this.errored = error;
            }
        }

        /**
         * Loaded means finished with no error since the last start.
         */
        public boolean isLoaded() {
            return !errored && progressState == 2;
        }

        /**
         * Negative or zero amounts are ignored, so a clock change cannot shrink the total.
         */
        public void addElapsed(long elapsed) {
            if (elapsed > 0) {
                elapsedMillis += elapsed;
            }
        }

        public long getElapsed() {
            return elapsedMillis;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }

        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Methods the page calls under the name "pgClient"; the WebView calls them off the main
     * thread, so the notify methods move the callback onto the main thread.
     */
    public static class PremiumJsBridge {
        public interface JsCallback {
            String getParams();
            void onPurchaseResult(int type);
            void onJoinResult(String url);
            void onOpenSubscriptionDetail();
        }

        private JsCallback callback;

        public PremiumJsBridge(JsCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs on the calling WebView thread and returns the JSON from getParams directly.
         */
        @JavascriptInterface
        public String getBindParams() {
            return callback.getParams();
        }

        @JavascriptInterface
        public void notifyPurchaseResult(final int type) {
            // Subscribing on the Android main thread runs the callback there; the call returns to
            // the page before the purchase starts.
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    if (callback != null) {
                        callback.onPurchaseResult(type);
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        /**
         * The page's argument is ignored; every call opens the subscription details screen.
         */
        @JavascriptInterface
        public void notifyOpenSubscriptionDetail(final int value) {
            // value is not used
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    if (callback != null) {
                        callback.onOpenSubscriptionDetail();
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        /**
         * Passes the page's URL, which may be empty, to onJoinResult on the main thread.
         */
        @JavascriptInterface
        public void notifyJoinResult(final String url) {
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    if (callback != null) {
                        callback.onJoinResult(url);
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }
}
