/*
 * Full-screen dialog fragment that shows one store resource and drives its unlock, download and
 * use flow. onCreate reads the resource, archive path and extraction directory from the arguments,
 * and onCreateView inflates only when those and the host activity are present. updateStatus
 * derives a DetailStatus from local presence, purchase state and value type. setStatus maps that
 * state onto the buttons, and the download-button click branches on it. A download runs on a
 * worker thread: DownloadProgressForwarder posts messages to DownloadHandler, which updates the
 * progress bar and calls onDownloadSuccess or onDownloadFailed on the handler's looper. A bus
 * subscription held from attach to detach recomputes the status on each StoreUpdateEvent unless a
 * download is running.
 */
package com.bravonex.app.store.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.R;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.events.StoreUpdateEvent;
import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.bus.DisposableManager;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.bus.base.TimestampedEntity;
import com.bravonex.baselib.common.SimpleWebViewActivity;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.network.DownloadCallbacks;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.permission.PermissionRequester;
import com.bravonex.baselib.permission.PermissionUtils;
import com.bravonex.baselib.premium.PremiumState;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.ui.PhotoGridDialogFragment;
import com.bravonex.baselib.ui.anim.ViewAnimationHelper;
import com.bravonex.baselib.util.RemoteConfig;
import com.bravonex.baselib.view.HeaderFooterGridView;
import com.bravonex.cloudlib.ads.AdManager;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;

/**
 * T is the concrete resource type; subclasses choose where its archive lives, which list counts as
 * downloaded and what the video action does.
 */
public abstract class BaseDetailDialog<T extends BaseResourcesInfo> extends PhotoGridDialogFragment implements
        View.OnClickListener {
    /**
     * Set in loadArguments, where a JSON argument overrides the parcelable one; onCreateView
     * builds no view while this is null.
     */
    protected T resource;
    /**
     * Built in loadArguments from the archive's parent directory plus the name
     * StoragePaths.getNameWithoutExtension returns for the archive; while null, onCreateView
     * returns no view.
     */
    protected String resourceDir;
    protected String archivePath;
    /**
     * Entry code from the arguments, 0 when absent; it goes to logs, through mapSourceType, and to
     * the action listener on a premium-button click.
     */
    protected byte source;
    protected TextView titleView;
    protected TextView descriptionView;
    protected View closeButton;
    protected HeaderFooterGridView gridView;
    protected ProgressBar downloadProgress;
    protected View downloadButton;
    protected TextView premiumButton;
    protected View bePremiumLink;
    protected View payByPointButton;
    protected View btnDivider;
    /**
     * Replaced by each startDownload. The forwarder holds it only weakly, so this field is what
     * keeps the handler reachable while the download runs.
     */
    protected DownloadHandler handler = null;
    /**
     * Current button state, starting at STATUS_FREE; within this class it changes only through
     * setStatus, and onDownloadClick branches on it.
     */
    protected DetailStatus status = DetailStatus.STATUS_FREE;
    /**
     * Tag passed to the material logs; loadArguments overwrites it with the argument, which is
     * null when the key is absent.
     */
    protected String detailTag = "999";
    protected View gridViewParent;
    protected Activity hostActivity;
    protected View premiumArea;
    protected View premiumFlag;
    /**
     * Runnable doing the current download; releaseDownloader cancels and clears it on dismiss,
     * cancel and detach.
     */
    private DownloadCallbacks downloader;
    /**
     * Worker running downloader; each new download first joins the previous worker, then replaces
     * it.
     */
    private Thread downloadThread;
    private TextView downloadText;
    /**
     * Last value given to setUserVisibleHint; it decides whether showing the premium link logs a
     * view at once.
     */
    private boolean userVisible;
    /**
     * Read from the arguments; when true, mapSourceType returns the banner code whatever the
     * source is.
     */
    protected boolean homeBanner = false;
    /**
     * Built on the first download failure and reused for every later one.
     */
    private AlertDialog retryDialog = null;
    private SelectListener selectListener;
    private DetailActionListener actionListener;
    /**
     * Created on first need and shared by the download paths of both PAYED/UNPAY and FREE.
     */
    private PermissionRequester permissionRequest = null;
    /**
     * Subscription to StoreUpdateEvent, made in onAttach and disposed in onDetach.
     */
    private Disposable busSubscription;

    /**
     * Runs at the end of inflateView, after the status has been applied to the shared buttons.
     */
    protected abstract void setupSubviews();

    /**
     * Called in loadArguments after resource, source and detailTag are set but before homeBanner;
     * the result must be a file path because resourceDir is derived from it.
     */
    protected abstract String resolveArchivePath();

    /**
     * Backs containsResource; returning null makes every resource count as not downloaded.
     */
    protected abstract List<T> getResourceList();

    /**
     * Runs right before updateStatus each time refreshViews runs, which happens once per view
     * inflation.
     */
    protected abstract void initTypeState();

    /**
     * Reached from onDownloadClick when the status is STATUS_GET.
     */
    protected abstract void onWatchVideo();

    /**
     * Page type for logs and for getPremiumTitle; the default 99 matches no title case, so the
     * premium texts are empty.
     */
    protected int getPageType() {
        return 99;
    }

    protected boolean shouldShowPremium() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read before any view exists, so onCreateView can check the fields they
        // fill.
        loadArguments();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept for inflation and checks; subscribing here pairs with
        // unsubscribeEvents in onDetach.
        hostActivity = activity;
        subscribeEvents();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels first so the worker can stop, then waits at most two seconds for it, then drops
        // the subscription and select listener.
        releaseDownloader();
        joinDownloadThread();
        unsubscribeEvents();
        selectListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With missing arguments or a finishing host, the fragment stops acting as a dialog and
        // returns no view, so no field is used while still null.
        if (hostActivity == null || hostActivity.isFinishing() || resourceDir == null
                || resource == null) {
            setShowsDialog(false);
            return null;
        }
        return inflateView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (gridView != null) {
            // Clears the grid's adapter as the view goes away.
            gridView.setAdapter(null);
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle bundle) {
        // requestFeature must run before the dialog's content view is set, which happens once the
        // view is created, so it is done as the dialog is made.
        android.app.Dialog dialog = super.onCreateDialog(bundle);
        if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // The window layout calls must come after super.onActivityCreated.
        if (getDialog() != null && getDialog().getWindow() != null) {
            super.onActivityCreated(bundle);
            // A transparent window background and a match-parent size let the inflated layout fill
            // the screen.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow()
                    .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            super.onActivityCreated(bundle);
        }
    }

    private void loadArguments() {
        Bundle bundle = getArguments();
        // Without arguments nothing is set, and onCreateView later returns null.
        if (bundle == null) {
            return;
        }

        // A failed parcelable read dismisses at once and skips the JSON parse.
        try {
            resource = bundle.getParcelable("resourceInfo");
        } catch (Exception e) {
            dismissAllowingStateLoss();
            return;
        }

        // A non-empty JSON string replaces the parcelable resource; a failed parse leaves the
        // earlier value in place.
        parseResourceJson(bundle);

        if (resource == null) {
            dismissAllowingStateLoss();
            return;
        }

        source = bundle.getByte("source");
        detailTag = bundle.getString("extra_detail_tag");
        archivePath = resolveArchivePath();
        homeBanner = bundle.getBoolean("is_home_banner", false);
        resourceDir = new File(archivePath).getParent() + File.separator
                + StoragePaths.getNameWithoutExtension(archivePath);
    }

    @SuppressWarnings("unchecked")
    private void parseResourceJson(Bundle bundle) {
        try {
            String json = bundle.getString("resourceInfoJson");
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<T>() {
                }.getType();
                resource = new Gson().fromJson(json, type);
            }
        } catch (Exception e) { }
    }

    private void startDownload() {
        // The handler binds to the looper of the thread calling startDownload, and the listener
        // built next captures it, so progress messages arrive there.
        handler = new DownloadHandler(this);
        downloader = new DownloadCallbacks(resource.archivesUrl, resourceDir, archivePath,
                createDownloadListener());
        // Connect and read timeouts are 20 000 ms each.
        downloader.setConnectTimeout(20 * 1000);
        downloader.setReadTimeout(20 * 1000);
    }

    /**
     * Subclasses may supply their own listener; it is called after handler is assigned, which the
     * forwarder needs to capture it.
     */
    protected DownloadProgressForwarder createDownloadListener() {
        return new DownloadProgressForwarder(handler);
    }

    private View inflateView() {
        View view = LayoutInflater.from(hostActivity).inflate(R.layout.base_detail_dialog, null);
        titleView = (TextView) view.findViewById(R.id.title);
        descriptionView = (TextView) view.findViewById(R.id.description);
        closeButton = view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        gridViewParent = view.findViewById(R.id.grid_view_parent);
        gridView = (HeaderFooterGridView) view.findViewById(R.id.grid_view);
        gridView.setVerticalScrollBarEnabled(false);

        view.findViewById(R.id.gridcontainer).setOnClickListener(this);

        downloadText = (TextView) view.findViewById(R.id.download_text);
        downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);
        // The bar runs 0 to 100; progress messages set arg1 directly and success forces 100.
        downloadProgress.setProgress(0);
        downloadProgress.setMax(100);
        payByPointButton = view.findViewById(R.id.pay_by_point_btn);
        payByPointButton.setOnClickListener(this);

        bePremiumLink = view.findViewById(R.id.bepremiumlink);
        downloadButton = view.findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);

        btnDivider = view.findViewById(R.id.btn_div);
        premiumButton = (TextView) view.findViewById(R.id.premium_btn);
        premiumButton.setOnClickListener(this);
        premiumArea = view.findViewById(R.id.premium_area);
        premiumFlag = view.findViewById(R.id.premium_flag);

        view.findViewById(R.id.term_of_use_text).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy_text).setOnClickListener(this);

        view.findViewById(R.id.one_step_close_btn).setOnClickListener(this);
        TextView oneStepTitle = (TextView) view.findViewById(R.id.one_step_title);
        // Both one-step texts show the same title chosen by getPageType.
        oneStepTitle.setText(getPremiumTitle());

        TextView oneStepContent = (TextView) view.findViewById(R.id.one_step_content);
        oneStepContent.setText(getPremiumTitle());

        // Status is applied before setupSubviews, so subclass setup sees the final button state.
        refreshViews();
        setupSubviews();
        return view;
    }

    private String getPremiumTitle() {
        // Only page types 1 and 5 have a title; any other value, including the default 99, gives
        // an empty string.
        switch (getPageType()) {
            case 1:
                return getString(R.string.custom_premium_dialog_title_sticker);
            case 5:
                return getString(R.string.custom_premium_dialog_title_background);
            default:
                return "";
        }
    }

    private void refreshViews() {
        initTypeState();
        updateStatus();
    }

    private void updateStatus() {
        // Downloaded means present in getResourceList, as checked by containsResource.
        boolean isDownloaded = containsResource(resource);
        IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPremiumPayInfo();
        IabPurchaseState purchaseState = PurchaseStatusLiveData.getInstance().getValue();
        // needCheck holds the result of isAccessible for this resource, given the current purchase
        // state and pay info.
        boolean needCheck = ResourceLockUtils.isAccessible(resource, purchaseState, payInfo);
        if (ResourceLockUtils.isIapResource(resource)) {
            // For IAP resources the crown flag shows only when the resource needs a crown and the
            // user is premium; otherwise it is hidden.
            if (resource != null && BaseResourcesInfo.needToShowCrownIcon(resource) && IabUtils.isPremiumUser()) {
                if (premiumFlag != null) {
                    premiumFlag.setVisibility(View.VISIBLE);
                }
            } else {
                if (premiumFlag != null) {
                    premiumFlag.setVisibility(View.GONE);
                }
            }

            // An accessible IAP resource becomes DOWNLOADED or PAYED and skips resolveStatus.
            if (needCheck) {
                setPaidOrDownloaded(isDownloaded);
                return;
            } else {
                // A pending payment goes to resolveStatus without the downloaded check, so a local
                // copy is not shown as DOWNLOADED.
                if (payInfo.isPending()) {
                    resolveStatus();
                    return;
                }
            }
        }
        // Non-IAP resources, and IAP ones neither accessible nor pending, end up DOWNLOADED if
        // present, otherwise resolved below.
        setDownloadedOrResolve(isDownloaded);
    }

    private void setPaidOrDownloaded(boolean isDownloaded) {
        if (isDownloaded) {
            setStatus(DetailStatus.STATUS_DOWNLOADED);
        } else {
            setStatus(DetailStatus.STATUS_PAYED);
        }
    }

    private void setDownloadedOrResolve(boolean isDownloaded) {
        if (isDownloaded) {
            setStatus(DetailStatus.STATUS_DOWNLOADED);
        } else {
            resolveStatus();
        }
    }

    private void resolveStatus() {
        // For IAP resources isFreeResource true gives STATUS_UNPAY and false gives STATUS_PAYED,
        // whatever the value type is.
        if (ResourceLockUtils.isIapResource(resource)) {
            setStatus(ResourceLockUtils.isFreeResource(resource) ? DetailStatus.STATUS_UNPAY : DetailStatus.STATUS_PAYED);
            return;
        }
        // Value types 0, 2 and 3 may ask for a video, 1 maps like IAP, and 4 and any other value
        // give STATUS_FREE.
        switch (resource.getValueType()) {
            case 0:
            case 2:
            case 3:
                DetailStatus status;
                // For example, value type 2 with a non-premium user, a free resource and ads
                // enabled gives STATUS_GET; if the user is premium, or ads are disabled, it gives
                // STATUS_FREE.
                if (!PremiumState.isPremium() && ResourceLockUtils.isFreeResource(resource)
                        && !AdManager.isAdDisabled()) {
                    status = DetailStatus.STATUS_GET;
                } else {
                    status = DetailStatus.STATUS_FREE;
                }
                setStatus(status);
                // Only STATUS_GET reveals the premium link.
                if (status == DetailStatus.STATUS_GET) {
                    showPremiumLink();
                }
                break;
            case 1:
                setStatus(ResourceLockUtils.isFreeResource(resource) ? DetailStatus.STATUS_UNPAY : DetailStatus.STATUS_PAYED);
                break;
            case 4:
                setStatus(DetailStatus.STATUS_FREE);
                break;
            default:
                setStatus(DetailStatus.STATUS_FREE);
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
        // Covers the case where the link was shown before the fragment became visible;
        // showPremiumLink covers the opposite order.
        if (isVisibleToUser && bePremiumLink != null && bePremiumLink.getVisibility() == View.VISIBLE) {
            reportVisible();
        }
    }

    /**
     * Guards reportOnce, so the UNPAY log is written at most once per dialog instance.
     */
    private boolean statsReported;

    /**
     * Called on each switch into STATUS_UNPAY; only the first call logs.
     */
    private void reportOnce() {
        if (!statsReported) {
            statsReported = true;
            PremiumPlanLog.logOperation((byte) 1,
                    mapSourceType(source),
                    resource.id,
                    (byte) getPageType());
        }
    }

    // Maps the material source to the premium entrance code used in the logs.
    protected byte mapSourceType(byte source) {
        // Banner origin wins over source: source 32 gives 44 but becomes 73 when homeBanner is
        // true, and an unlisted source such as 0 gives 26.
        if (homeBanner) {
            return 73;
        }
        switch (source) {
            case 1:
                return 24;
            case 32:
                return 44;
            case 33:
                return 47;
            case 35:
                return 42;
            case 36:
                return 43;
            default:
                return 26;
        }
    }

    /**
     * Logs with a fixed entrance code of 1 rather than mapSourceType.
     */
    private void reportVisible() {
        PremiumPlanLog.logOperation((byte) 1,
                (byte) 1,
                resource.id,
                (byte) getPageType());
    }

    protected void showPremiumLink() {
        bePremiumLink.setVisibility(View.VISIBLE);
        ViewAnimationHelper.animate(bePremiumLink, 0, DensityUtils.dpToPx(getActivity(), -7.0F));
        // The click listener is attached only once the link shows; its clicks reach
        // onPremiumLinkClick through onClick.
        bePremiumLink.setOnClickListener(this);

        // If the fragment is not yet visible, setUserVisibleHint logs the view later.
        if (userVisible) {
            reportVisible();
        }
    }

    /**
     * Stores the state and then sets the texts and visibilities; it must run only after
     * inflateView has set these views.
     */
    protected void setStatus(DetailStatus status) {
        this.status = status;
        switch (this.status) {
            case STATUS_GET:
                downloadText.setText(R.string.detail_dialog_watch_video);
                downloadText.setVisibility(View.VISIBLE);
                payByPointButton.setVisibility(View.GONE);
                btnDivider.setVisibility(View.GONE);
                premiumArea.setVisibility(View.GONE);
                break;
            case STATUS_DOWNLOADED:
                downloadText.setText(R.string.detail_dialog_use);
                downloadText.setVisibility(View.VISIBLE);
                payByPointButton.setVisibility(View.GONE);
                btnDivider.setVisibility(View.GONE);
                premiumArea.setVisibility(View.GONE);
                break;
            case STATUS_PAYED:
            case STATUS_FREE:
                downloadText.setText(R.string.detail_dialog_download);
                downloadText.setVisibility(View.VISIBLE);
                payByPointButton.setVisibility(View.GONE);
                btnDivider.setVisibility(View.GONE);
                premiumArea.setVisibility(View.GONE);
                break;
            // UNPAY hides the download text, shows the premium area and triggers the one-time log.
            case STATUS_UNPAY:
                downloadText.setVisibility(View.GONE);
                btnDivider.setVisibility(View.GONE);
                payByPointButton.setVisibility(View.GONE);
                premiumArea.setVisibility(View.VISIBLE);
                reportOnce();
                break;
            // DOWNLOADING leaves the point button and divider as they were.
            case STATUS_DOWNLOADING:
                downloadText.setText(R.string.base_download_text);
                downloadText.setVisibility(View.VISIBLE);
                premiumArea.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View arg0) {
        Activity a = getActivity();
        // Clicks are ignored once the activity is gone or finishing.
        if (a == null || a.isFinishing()) {
            return;
        }
        switch (arg0.getId()) {
            case R.id.premium_btn:
                onPremiumClick();
                break;
            case R.id.bepremiumlink:
                onPremiumLinkClick();
                break;
            case R.id.download_btn:
                onDownloadClick();
                break;
            case R.id.close_btn:
            // Both close buttons go through the overridden dismiss, which also posts on the bus.
            case R.id.one_step_close_btn:
                dismiss();
                break;
            // The terms and privacy texts open in-app web pages titled from string resources.
            case R.id.term_of_use_text:
                SimpleWebViewActivity
                        .start(getContext(),
                                "https://editor.example/protocol/terms.html",
                                getResources().getString(R.string.eula_text));
                break;
            case R.id.privacy_policy_text:
                SimpleWebViewActivity.start(getContext(),
                        "https://editor.example/protocol/privacy.html",
                        getResources().getString(R.string.p_policy));
                break;
            default:
                break;
        }
    }

    private void onPremiumLinkClick() {
        if (actionListener != null) {
            // The link reports source 1, whereas the premium button forwards the dialog's own
            // source.
            actionListener.onAction((byte) 1);
        }
    }

    private void onPremiumClick() {
        if (actionListener != null) {
            actionListener.onAction(source);
        }
    }

    /**
     * Used for PAYED and UNPAY. With storage permission it hands the download to actionListener at
     * once; without it, it asks first, hands off on grant, and shows the storage permission dialog
     * on never-ask.
     */
    private void requestDownloadPermission() {
        if (!PermissionUtils.hasStoragePermission(getContext())) {
            if (permissionRequest == null) {
                permissionRequest = new PermissionRequester(getActivity(), R.string.permission_store_dialog_hint,
                        (byte) 1);
            }

            permissionRequest.requestPermissions(new PermissionRequester.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    if (actionListener != null) {
                        actionListener.onDownload();
                    }
                }

                @Override
                public void onDeniedNeverAsk() {
                    PermissionUtils.showStoragePermissionDialog(BaseDetailDialog.this);
                }

                @Override
                public void onShowRequestPermissionRationale() {
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The button is made clickable again once the request is issued.
            if (downloadButton != null) {
                downloadButton.setClickable(true);
            }
        } else {
            if (actionListener != null) {
                actionListener.onDownload();
            }
        }
    }

    private void onDownloadClick() {
        // Dispatches on status; every case except STATUS_DOWNLOADING also reaches the apply log
        // below.
        switch (status) {
            case STATUS_FREE:
                downloadFree();
                break;
            case STATUS_DOWNLOADED:
                if (selectListener != null) {
                    selectListener.onUse(resource);
                }
                break;
            case STATUS_PAYED:
            case STATUS_UNPAY:
                requestDownloadPermission();
                break;
            case STATUS_GET:
                onWatchVideo();
                break;
            case STATUS_DOWNLOADING:
                // Returning here skips the log for clicks made during a download.
                return;
            default:
                break;
        }

        MaterialLog.logApplyTagged(getPageType(),
                source,
                resource.id,
                GridRankUtils.Resolver.getResourceRank(resource),
                GridRankUtils.Resolver.getResourceCategory(resource),
                detailTag);
    }

    protected void downloadFree() {
        // A null resource or an archive state of 3 goes to the pay listener instead, with error
        // code 10 for null and 0 otherwise.
        if (resource != null && resource.archieveState != 3) {
            // Without storage permission the download starts only from the grant callback, or
            // later from onActivityResult.
            if (!PermissionUtils.hasStoragePermission(getContext())) {
                if (permissionRequest == null) {
                    permissionRequest = new PermissionRequester(getActivity(), R.string.permission_store_dialog_hint,
                            (byte) 1);
                }

                permissionRequest.requestPermissions(new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        startDownloadTask();
                    }

                    @Override
                    public void onDeniedNeverAsk() {
                        PermissionUtils.showStoragePermissionDialog(BaseDetailDialog.this);
                    }

                    @Override
                    public void onShowRequestPermissionRationale() {
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (downloadButton != null) {
                    downloadButton.setClickable(true);
                }
            } else {
                startDownloadTask();
            }
        } else {
            if (getPayListener() != null) {
                getPayListener().onPayRequired(resource, "", resource == null ? 10 : 0);
            }
        }
    }

    /**
     * Reached from the free download path, retry and onActivityResult. It checks network, resource
     * and URL, builds the downloader, then marks DOWNLOADING, locks the button and starts a new
     * worker.
     */
    protected void startDownloadTask() {
        // No connection shows the no-network dialog and stops before any state changes.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            NetworkUtils.showNoNetworkDialog(getActivity());
            return;
        }
        if (resource == null) {
            return;
        }

        // An archive state of 3 is routed to the pay listener, as in downloadFree.
        if (resource == null || resource.archieveState == 3) {
            if (getPayListener() != null) {
                getPayListener().onPayRequired(resource, "", resource == null ? 10 : 0);
            }
            return;
        }
        // An empty URL stops quietly, leaving the status unchanged.
        if (TextUtils.isEmpty(resource.archivesUrl)) {
            return;
        }
        startDownload();

        // If the progress bar is absent, no worker starts and the status stays as it was.
        if (downloadProgress == null || downloader == null) {
            return;
        }

        setStatus(DetailStatus.STATUS_DOWNLOADING);
        if (downloadButton != null) {
            downloadButton.setClickable(false);
        }
        if (payByPointButton != null) {
            payByPointButton.setVisibility(View.GONE);
        }
        // Waits up to two seconds for any earlier worker before its reference is replaced.
        joinDownloadThread();
        downloadThread = new Thread(downloader, "BaseDetailDialog");
        downloadThread.start();
    }

    /**
     * Waits at most 2000 ms; the reference is cleared even if the thread is still running or the
     * wait is interrupted.
     */
    private void joinDownloadThread() {
        if (downloadThread != null) {
            try {
                downloadThread.join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            downloadThread = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closing the dialog cancels any running download.
        releaseDownloader();
    }

    @Override
    public void dismiss() {
        // Dismisses without requiring saved state, then posts a TimestampedEntity on the bus for
        // any listener.
        dismissAllowingStateLoss();
        RxBus.getInstance().post(new TimestampedEntity());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        releaseDownloader();
    }

    /**
     * A second call finds the field null and does nothing.
     */
    private void releaseDownloader() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
    }

    /**
     * Runs on the handler's looper: it unlocks the button, resets to STATUS_FREE and progress 0,
     * logs, then shows the retry dialog.
     */
    private void onDownloadFailed(Message msg) {
        if (downloadButton != null) {
            downloadButton.setClickable(true);
        }
        setStatus(DetailStatus.STATUS_FREE);
        MaterialLog.logShareTagged(getPageType(),
                source,
                resource.id,
                GridRankUtils.Resolver.getResourceRank(resource),
                GridRankUtils.Resolver.getResourceCategory(resource),
                detailTag);

        downloadProgress.setProgress(0);
        if (retryDialog == null) {
            buildRetryDialog();
        }
        // The same dialog object is shown again on every failure.
        retryDialog.show();
    }

    private void buildRetryDialog() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_detail_retry_dialog, null);
        // Retry closes the retry dialog and runs startDownloadTask again, which repeats the
        // network and resource checks.
        v.findViewById(R.id.download_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryDialog != null) {
                    retryDialog.dismiss();
                }
                startDownloadTask();
            }
        });
        retryDialog = new AlertDialog.Builder(getContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setView(v)
                .setTitle(R.string.base_download_failed)
                .setPositiveButton(R.string.base_download_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                })
                .setCancelable(false)
                .create();
        // With both back and outside touches disabled, the user must pick one of the two buttons.
        retryDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returning with request code 1003 while storage permission is now held starts the
        // download.
        if (requestCode == 1003
                && PermissionUtils.hasStoragePermission(getContext())) {
            startDownloadTask();
        }
    }

    /**
     * Unlocks the button, marks DOWNLOADED and logs, passes msg.obj (the path given to onSuccess)
     * to the select listener, then asks the purchase state to refresh.
     */
    protected void onDownloadSuccess(Message msg) {
        if (downloadButton != null) {
            downloadButton.setClickable(true);
        }
        setStatus(DetailStatus.STATUS_DOWNLOADED);
        MaterialLog.logDownloadTagged(getPageType(),
                source,
                resource.id,
                GridRankUtils.Resolver.getResourceRank(resource),
                GridRankUtils.Resolver.getResourceCategory(resource),
                detailTag);

        if (selectListener != null) {
            selectListener.onDownloaded(resource, (String) msg.obj);
        }

        PurchaseStatusLiveData.getInstance().refreshPurchase("material download success");
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setActionListener(DetailActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Membership relies on the list's contains and so on T's equals; a null list gives false.
     */
    public boolean containsResource(T res) {
        List<T> list = getResourceList();
        return list != null && list.contains(res);
    }

    private void subscribeEvents() {
        busSubscription =
                RxBus.getInstance().observe(StoreUpdateEvent.class).subscribeWith(new DisposableObserverBase() {
                    @Override
                    public void onNext(Object o) {
                        onStoreUpdate((StoreUpdateEvent) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void onStoreUpdate(StoreUpdateEvent event) {
                        // Events that arrive once the dialog reports an invalid state are ignored.
                        if (isInvalidState()) {
                            return;
                        }
                        // Page type 5 also logs an operation carrying both subscription SKUs from
                        // remote config.
                        if (getPageType() == 5) {
                            PremiumPlanLog.logOperationWithCount((byte) 21,
                                    mapSourceType(source),
                                    resource.id,
                                    (byte) getPageType(),
                                    (byte) -1,
                                    RemoteConfig.INSTANCE.getYearly_subscription_sku(),
                                    RemoteConfig.INSTANCE.getMonthly_subscription_sku(),
                                    0,
                                    (byte) 1);
                        }

                        // After a store update the one-step panel gives way to the normal button
                        // area.
                        getView().findViewById(R.id.one_step_container).setVisibility(View.GONE);
                        getView().findViewById(R.id.button_area).setVisibility(View.VISIBLE);

                        // If the premium link was showing, it is hidden and the download button
                        // takes the cloudlib_dp20 bottom margin.
                        if (downloadButton != null && bePremiumLink != null
                                && bePremiumLink.getVisibility() == View.VISIBLE) {
                            LinearLayout.LayoutParams downLp =
                                    (LinearLayout.LayoutParams) downloadButton.getLayoutParams();
                            downLp.bottomMargin =
                                    getResources().getDimensionPixelSize(R.dimen.cloudlib_dp20);
                            downloadButton.setLayoutParams(downLp);
                            bePremiumLink.setVisibility(View.GONE);
                        }
                        // A running download keeps STATUS_DOWNLOADING; otherwise the status is
                        // recomputed from the new purchase data.
                        if (status != DetailStatus.STATUS_DOWNLOADING) {
                            updateStatus();
                        }
                    }
                });
    }

    private void unsubscribeEvents() {
        if (busSubscription != null) {
            // The subscription is handed to DisposableManager, disposed, then cleared so a second
            // call does nothing.
            DisposableManager.add(busSubscription);

            busSubscription.dispose();
            busSubscription = null;
        }
    }

    public PayRequestListener getPayListener() {
        return payListener;
    }

    public void setPayListener(PayRequestListener l) {
        this.payListener = l;
    }

    private PayRequestListener payListener;

    /**
     * Called when a resource cannot be downloaded directly; accountUrl is empty in every call
     * here, and errorCode is 10 for a null resource and 0 otherwise.
     */
    public static interface PayRequestListener<T extends BaseResourcesInfo> {
        public void onPayRequired(T resource, String accountUrl, int errorCode);
    }

    /**
     * onDownloaded receives the path from the success message; onUse runs on a download-button
     * click in STATUS_DOWNLOADED.
     */
    public interface SelectListener<T extends BaseResourcesInfo> {
        /**
         * 下载成功
         */

        void onDownloaded(T resourcesInfo, String resourceUrl);

        /**
         * 下载成功，并点击Use按钮
         */

        void onUse(T res);
    }

    /**
     * Delivers download messages to the dialog on the looper that created it, holding the dialog
     * weakly so a pending message does not keep a closed dialog reachable.
     */
    protected static class DownloadHandler extends Handler {
        private final WeakReference<BaseDetailDialog> dialogRef;

        protected DownloadHandler(BaseDetailDialog dialog) {
            this.dialogRef = new WeakReference<BaseDetailDialog>(dialog);
        }

        private BaseDetailDialog getDialog() {
            return dialogRef != null ? dialogRef.get() : null;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the dialog has been collected or reports an invalid state.
            BaseDetailDialog dialog = getDialog();
            if (dialog == null) {
                return;
            }

            if (dialog.isInvalidState()) {
                return;
            }

            // These three codes must match the ones DownloadProgressForwarder sends for success,
            // failure and progress.
            switch (msg.what) {
                case 52161:
                    // Success forces the bar to 100 before the success callback runs.
                    if (dialog.downloadProgress != null) {
                        dialog.downloadProgress.setProgress(100);
                    }
                    dialog.onDownloadSuccess(msg);
                    break;
                case 52162:
                    dialog.onDownloadFailed(msg);
                    break;
                case 52163:
                    if (dialog.downloadProgress != null) {
                        // arg1 carries the progress value, applied directly to the 0 to 100 bar.
                        dialog.downloadProgress.setProgress(msg.arg1);
                    }
                    break;
            }
        }
    }

    /**
     * Called on the download thread; it turns each listener call into a Message for the handler,
     * and drops it once the handler has been collected.
     */
    protected static class DownloadProgressForwarder implements DownloadCallbacks.DownloadListener {
        private WeakReference<DownloadHandler> handlerRef;

        protected DownloadProgressForwarder(DownloadHandler handler) {
            handlerRef = new WeakReference<DownloadHandler>(handler);
        }

        private void sendToHandler(Message msg) {
            DownloadHandler handler = null;
            if (handlerRef != null) {
                handler = handlerRef.get();
            }
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onSuccess(String path) {
            // obj carries the path that onDownloadSuccess passes on.
            Message msg = Message.obtain(null, 52161, path);
            sendToHandler(msg);
        }

        @Override
        public void onFailed(int errorCode, Exception err) {
            // arg1 carries the error code and obj the exception.
            Message msg = Message.obtain(null, 52162, errorCode, 0, err);
            sendToHandler(msg);
        }

        @Override
        public void onProgress(int progress) {
            // arg1 carries the progress value.
            sendToHandler(Message.obtain(null, 52163, progress, 0));
        }
    }

    /**
     * States set by updateStatus, resolveStatus and the download flow; setStatus renders each one
     * and onDownloadClick acts on it.
     */
    public enum DetailStatus {
        STATUS_GET,
        STATUS_UNPAY,
        STATUS_PAYED,
        STATUS_FREE,
        STATUS_DOWNLOADING,
        STATUS_DOWNLOADED
    }

    /**
     * onDownload runs for PAYED and UNPAY once storage permission is held; onAction gets 1 from
     * the premium link or the dialog's source from the premium button.
     */
    public interface DetailActionListener {
        void onDownload();

        void onAction(byte source);
    }
}
