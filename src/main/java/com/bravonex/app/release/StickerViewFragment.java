/*
 * Runs the sticker panel of the editor: a horizontal package list (StickerListAdapter over
 * stickerInfos) sits above a ViewPager of sticker pages that StickerListBuilder groups and
 * StickerPagerAdapter turns into views. reloadStickers merges the default stickers with the cached
 * server list, and refreshStickerViews pushes the result into both views. Download and delete
 * broadcasts trigger a server fetch, which saves the cache and reloads. The list and the pager
 * share the selection through selectedPackage and selectedIndex, and a one-shot package chosen
 * elsewhere is held in AppConfig. Giphy GIFs are downloaded to a temp file and placed on the
 * canvas that the host activity exposes; that activity must implement VideoAdController.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.giphy.sdk.core.models.Image;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.StoreMediaSaver;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.infoc.InfocChecker;
import com.bravonex.app.infoc.gridplus.ToolSourceResolver;
import com.bravonex.app.release.sticker.StickerIndicatorView;
import com.bravonex.app.release.sticker.StickerInfo2;
import com.bravonex.app.release.sticker.StickerListBuilder;
import com.bravonex.app.release.sticker.StickerViewPage;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.adapter.DetailItemAdapter;
import com.bravonex.app.videoedit.VideoPlayer;
import com.bravonex.app.videoedit.activity.MainProcessDialogActivity;
import com.bravonex.baselib.BackgroundThread;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.RuntimeCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.gridlog.LockStateCode;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.util.AppPrefUtils;
import com.bravonex.imagelib.ImageLibConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StickerViewFragment extends CommonBaseFragment
        implements View.OnClickListener, EditorSession, VideoPlayer {

    /**
     * Comma-joined ids of type-2 stickers already logged by the list adapter. The field is static,
     * so it spans every instance of this fragment until clearShownStickerIds resets it. The
     * adapter tests it with String.contains on the joined text.
     */
    private static String shownStickerIds = "";
    /**
     * Rebuilt by refreshStickerViews from the entries that are neither installed nor carry a
     * nativeName. The preview dialog's item adapter is given this list.
     */
    private final List<StickerInfo> nonNativeStickers = new ArrayList<>();
    /**
     * Package of the chosen list row or pager page. List clicks, page changes and AppConfig's
     * one-shot selection set it, and a delete broadcast resets it to "".
     */
    String selectedPackage;
    StickerListBuilder stickerPageManager;
    StickerIndicatorView indicatorView;
    ViewGroup doneBubbleLayout;
    TextView doneBubbleText;
    private HListView stickerListView;
    private StickerListAdapter stickerListAdapter;
    private StickerList stickerInfos;
    private VideoAdController editorHost;
    private ViewPager stickerPager;
    private StickerPagerAdapter pageAdapter;
    /**
     * Row of stickerInfos that the list draws as selected. Only scrollToPackage sets it, and the
     * search button reads it to choose the Giphy tab.
     */
    private int selectedIndex;
    private ItemHost stickerCanvas;
    private View storeIconRoot;
    private View indicatorFrame;
    private Handler mainHandler;
    private List<StickerInfo> installedStickers;
    private ToponRewardedAdLoader rewardedAdLoader;
    private View searchButton;
    /**
     * Set in onCreateView from GIF quality and the main-process check. When true, the fallback
     * page chosen by selectCurrentPage moves one place further.
     */
    private boolean gifEnabled;
    /**
     * Backing flag for isActive/setVisible; release shows the done bubble only while it is true.
     */
    private boolean doneBubbleShown = false;
    /**
     * Taken from editorHost.isAdReady() in onAttach. When true, a list click opens
     * MainProcessDialogActivity for a result (1003) instead of the in-place preview dialog.
     */
    private boolean useProcessDialog = false;
    /**
     * Runs on BackgroundThread. It returns early when nothing is installed, or when the manager is
     * already initialized, so repeated posts do no work. Otherwise it re-validates each installed
     * sticker's archive and refreshes only those whose stored archieveState differs from the fresh
     * result.
     */
    private Runnable reloadStickersTask = () -> {
        installedStickers = StickerResourceManager.getInstance().getResourceList();
        if ((installedStickers == null) || installedStickers.size() == 0) {
            return;
        }

        if (StickerResourceManager.getInstance().isInitialized()) {
            return;
        }

        // Turns false as soon as one sticker's state differs; only then is the refresh loop run.
        boolean isArchieveStateAllFinished = true;
        List<StickerInfo> stickersNeedToReset = new ArrayList<>();
        for (StickerInfo installedSticker : installedStickers) {
            int archieveState = ResourceInfoHelper.confirmArchiveValid(installedSticker, false);
            if (installedSticker.archieveState != archieveState) {
                stickersNeedToReset.add(installedSticker);
                isArchieveStateAllFinished = false;
            }
        }

        if (!isArchieveStateAllFinished) {
            for (StickerInfo stickerInfo : stickersNeedToReset) {
                StickerResourceManager.getInstance().refreshArchiveState(stickerInfo, false);
            }
            stickersNeedToReset.clear();
        }
        // Marked even when every state matched, so later runs return at the isInitialized check.
        StickerResourceManager.getInstance().markInitialized();
    };
    /**
     * Set by reloadStickers when a GIF arrives through the pending-image hand-off; onGifDownloaded
     * consumes it.
     */
    private boolean pendingGifInsert = false;
    /**
     * Registered on the application context in onCreateView and unregistered in onDestroyView.
     * Both actions end in onStickerChanged, which fetches the server list and reloads.
     */
    BroadcastReceiver stickerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_STICKER_DOWNLOADED".equals(action)) {
                String id = intent.getStringExtra("ACTION_STICKER_DOWNLOADED");
                if (!TextUtils.isEmpty(id)) {
                    // The downloaded id becomes AppConfig's selected package, so the next
                    // refreshStickerViews selects its page.
                    AppConfig.setSelectedPackage(id);
                }
                // When the broadcast carries another process's name, this process's manager is
                // cleared and the background task re-reads the installed list.
                if (!RuntimeCheck.getProcessName().equals(intent.getStringExtra("EXTRA_PROC_NAME"))) {
                    StickerResourceManager.getInstance().clearInstance();
                    BackgroundThread.getInstance().post(reloadStickersTask);
                }
                onStickerChanged();
            } else if ("ACTION_STICKER_DELETE".equals(action)) {
                // After a delete, no package stays selected, so selectCurrentPage takes its
                // fallback page.
                selectedPackage = "";
                if (!RuntimeCheck.getProcessName().equals(intent.getStringExtra("EXTRA_PROC_NAME"))) {
                    StickerResourceManager.getInstance().clearInstance();
                    BackgroundThread.getInstance().post(reloadStickersTask);
                }
                onStickerChanged();
            }
        }
    };

    /**
     * The cast throws ClassCastException if the host does not implement VideoAdController. The
     * canvas, main-thread handler and ad readiness are all taken here. rewardedAdLoader is set
     * only for a ParentActivity host; otherwise it stays null and is passed to the preview dialog
     * as null.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        editorHost = VideoAdController.class.cast(context);
        editorHost.setAdEnabled(true);
        stickerCanvas = editorHost.getEditorController();
        mainHandler = new Handler(Looper.getMainLooper());
        useProcessDialog = editorHost.isAdReady();
        if (getActivity() instanceof ParentActivity) {
            rewardedAdLoader = ((ParentActivity) getActivity()).getRewardedAdLoader("YOUR_TOPON_PLACEMENT_ID");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posted at creation so archive states are checked off the main thread before the list
        // first needs them.
        BackgroundThread.getInstance().post(reloadStickersTask);

    }

    /**
     * Adds a GIF sticker to the canvas from the picked Giphy image.
     */
    public void addGifSticker(final Image selectedGif) {
        // At most five GIF items per canvas: with five already present, 5 + 1 > 5 shows the limit
        // toast and nothing is downloaded.
        if (stickerCanvas.getGifItemCount() + 1 > 5) {
            ToastUtils.show2(requireContext(), R.string.giphy_max_limit);
            return;
        }
        // The dialog stays up until onGifDownloaded dismisses it, or until the catch block below
        // does on a setup failure.
        DialogFragment loadingDialog = new StickerLoadingDialog();
        DialogUtils.show(getActivity().getSupportFragmentManager(), loadingDialog, "StickerLoadingDialog");

        try {
            // The target folder is save path + temp dir name + "/giphy". createTempFile gives each
            // download its own unique "giphy*.gif" name inside it.
            File tempDir = new File(PathUtil.getSavePath(getActivity())
                    + ImageLibConfig.FileStorage.getTempDirName()
                    + "/giphy");
            tempDir.mkdirs();
            final File tempFile = File.createTempFile("giphy", ".gif", tempDir);

            // Fuel downloads into tempFile; identityFile ignores the request and response and
            // always names that same file. The completion goes to onGifDownloaded together with
            // the objects it needs.
            com.github.kittinunf.fuel.Fuel.INSTANCE.download(selectedGif.getGifUrl(), com.github.kittinunf.fuel.core.Method.GET, null)
                    .fileDestination((response, request) -> identityFile(tempFile, response, request))
                    .response((request, response, result) -> onGifDownloaded(tempFile, selectedGif, loadingDialog,
                            request, response, result));
        } catch (Exception e) {
            // Reached when the folder, the temp file or the request setup throws; the dialog is
            // dismissed and no item is added.
            e.printStackTrace();
            loadingDialog.dismiss();
        }
    }

    private kotlin.Unit onGifDownloaded(File tempFile, Image selectedGif, DialogFragment loadingDialog,
                                com.github.kittinunf.fuel.core.Request request, com.github.kittinunf.fuel.core.Response response,
                                com.github.kittinunf.result.Result<byte[], ? extends com.github.kittinunf.fuel.core.FuelError> result) {
        // Only HTTP 200 builds an item; any other status just falls through to the dialog
        // dismissal below.
        if (response.getStatusCode() == 200) {
            // The panel may have been left during the download: the item takes the editor's
            // context, as the canvas it goes on stays.
            StickerGifItem item = new StickerGifItem(editorHost.getHostActivity());
            item.filePath = tempFile.getPath();

            // The item gets the canvas size before it is positioned, so translate and placement
            // work in canvas units.
            item.setCanvasWidth(stickerCanvas.getWidth());
            item.setCanvasHeight(stickerCanvas.getHeight());

            item.styleType = 6;
            item.loadGif(tempFile);
            // A blank ARGB_8888 bitmap with the GIF's reported size stands in as the item's
            // bitmap. At 4 bytes per pixel, a 480x270 GIF costs 518,400 bytes.
            item.replaceBitmap(Bitmap.createBitmap(selectedGif.getWidth(),
                    selectedGif.getHeight(), Bitmap.Config.ARGB_8888));

            // Horizontal jitter of up to 40% of the item width. For a width of 300, maxShift is
            // 120 and xShift falls in [0,120) or (-120,0], depending on the coin flip. This
            // spreads successive GIFs apart instead of stacking them.
            int maxShift = (int) (item.getItemWidth() * 0.4);

            boolean positive = Math.random() > 0.5;
            int xShift = (int) (Math.random() * (positive ? maxShift : -maxShift));

            item.translate(xShift, 0.0f);
            // Added, raised above existing items, then redrawn.
            stickerCanvas.addItem(item);
            stickerCanvas.bringItemToFront(item);
            stickerCanvas.invalidate();
            // The item follows the host activity's lifecycle only when the host is a
            // FragmentActivity.
            if (editorHost.getHostActivity() instanceof FragmentActivity) {
                ((FragmentActivity) editorHost.getHostActivity()).getLifecycle().addObserver(item);
            }
        }

        // The download may end while the editor is away, its state saved already.
        loadingDialog.dismissAllowingStateLoss();
        // When the GIF came from the pending-image hand-off, this fragment was only needed to
        // insert it, so it removes itself once the download finishes, unless it is gone already.
        if (pendingGifInsert) {
            pendingGifInsert = false;
            if (isAdded())
                requireActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        // The Kotlin callback's Unit result is returned as null from Java.
        return null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sticker_hlview_layout, container, false);
        stickerListView = (HListView) view.findViewById(R.id.sticker_data_list);
        searchButton = view.findViewById(R.id.search_btn);

        // The search button shows when either search is enabled or GIFs are allowed. GIFs need
        // high-quality mode and the main process.
        boolean searchEnabled = AppPrefUtils.isStickerSearchEnabled();
        gifEnabled = StickerGifItem.Companion.isHighQuality() && RuntimeCheck.isMainProcess();
        if (!searchEnabled && !gifEnabled) {
            searchButton.setVisibility(View.GONE);
        } else {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(this);
        }

        stickerPager = (ViewPager) view.findViewById(R.id.sticker_view_page);
        storeIconRoot = view.findViewById(R.id.pg_store_icon_font_root);
        indicatorView = (StickerIndicatorView) view.findViewById(R.id.indicator_layout);
        doneBubbleLayout = (LinearLayout) view.findViewById(R.id.sticker_bubble_done_layout);
        doneBubbleText = (TextView) view.findViewById(R.id.sticker_bubble_done_textview);
        // When the bubble is active, setVisible(!isActive()) clears it; release then rebuilds the
        // pager and keeps the bubble hidden.
        doneBubbleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isActive()) {
                    setVisible(!isActive());
                    doneBubbleLayout.setVisibility(View.GONE);
                    release();
                }
            }
        });

        storeIconRoot.setOnClickListener(this);
        // Paired with unregisterStickerReceiver in onDestroyView, which also nulls the field.
        registerStickerReceiver();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setPagerHidden needs this frame, so it must be found before any list click or page
        // change.
        indicatorFrame = view.findViewById(R.id.indicator_frame_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adapters are wired here, after onCreateView has found the views they draw into.
        stickerListAdapter = new StickerListAdapter();
        stickerListView.setAdapter(stickerListAdapter);
        // findStickerInfo returns non-null only for a listed sticker that is not built in and not
        // installed. That case logs the selection and opens details; every other row switches the
        // pager to the package's page.
        stickerListView.setOnItemClickListener((parent, view, position, id) -> {
            String packageName = getPackageNameAt(position);
            StickerInfo stickerInfo = findStickerInfo(packageName);
            if (stickerInfo != null) {
                // One event id is used for both the selection log and the preview dialog.
                int material_event_id = 1;
                byte lockId = LockStateCode.getLockStateCode(stickerInfo);
                MaterialLog.logSelect(material_event_id, lockId, stickerInfo);

                DetailItemAdapter adapter = new DetailItemAdapter(getContext());
                adapter.setItems(nonNativeStickers);

                // The activity path reports back through onActivityResult with code 1003.
                if (useProcessDialog) {
                    MainProcessDialogActivity.start(getActivity(), stickerInfo, 1003);
                } else {
                    DetailPreviewDlgFragment dialog =
                            DetailPreviewDlgFragment.newInstance(
                                    stickerInfo,
                                    LockStateCode.getLockStateCode(stickerInfo),
                                    material_event_id,
                                    adapter,
                                    rewardedAdLoader,
                                    new BaseDetailDialog.SelectListener<StickerInfo>() {
                                        @Override
                                        public void onUse(StickerInfo entity) {
                                        }

                                        @Override
                                        public void onDownloaded(StickerInfo entity, String path) {
                                            // A null entity is ignored. Otherwise the sticker is
                                            // marked downloaded and made the one-shot selection,
                                            // and the old page data and views are cleared before
                                            // reloadStickers rebuilds them. release then re-binds
                                            // the pager.
                                            if (entity == null) {
                                                return;
                                            }

                                            StickerResourceManager.markDownloaded(entity, path);
                                            if (!TextUtils.isEmpty(entity.packageName)) {
                                                AppConfig.setSelectedPackage(entity.packageName);
                                                if ((stickerPageManager != null) &&
                                                        (stickerPageManager.getStickers() != null)) {
                                                    stickerPageManager.getStickers().clear();
                                                }

                                                if (pageAdapter != null) {
                                                    List<View> pageViews = pageAdapter.getPageViews();
                                                    if (pageViews != null) {
                                                        pageViews.clear();
                                                    }
                                                }

                                                reloadStickers();
                                                release();
                                            }
                                        }
                                    });
                    DialogUtils.show(getChildFragmentManager(), dialog, DetailPreviewDlgFragment.TAG);
                }
            } else {
                // Built-in or installed row: it becomes selected and scrolled to. Id "10" hides
                // the pager and indicator frame; any other id shows them and jumps to the first
                // page of that package.
                StickerInfo info = stickerInfos.get(position);
                selectedPackage = info.packageName;
                scrollToPackage(info.packageName);

                if ("10".equals(info.id)) {
                    setPagerHidden(true);
                } else {
                    setPagerHidden(false);
                    int index = stickerPageManager.indexOfSticker(packageName);
                    stickerPager.setCurrentItem(index);
                }
            }
        });

        // Bound to the view lifecycle, so updates stop with the view. Each new purchase state
        // redraws every row's lock and crown icons.
        PurchaseStatusLiveData.getInstance().observe(getViewLifecycleOwner(), new Observer<IabPurchaseState>() {
            public void onPurchaseChanged(IabPurchaseState state) {
                if (stickerListAdapter != null) {
                    stickerListAdapter.setPurchaseState(state);
                    stickerListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChanged(IabPurchaseState iabPurchaseState) {
                onPurchaseChanged(iabPurchaseState);
            }
        });

        // Both start empty here; onStart's reloadStickers fills them through refreshStickerViews.
        stickerPageManager = new StickerListBuilder();
        pageAdapter = new StickerPagerAdapter(stickerPageManager.getStickers());
        stickerPager.setAdapter(pageAdapter);
        stickerPager.addOnPageChangeListener(pageAdapter);
    }

    /**
     * Reads the installed list lazily. Returns null for the fixed built-in names, compared
     * case-insensitively, so "Emoji" also matches. Otherwise it returns the matching entry of
     * stickerInfos unless that entry is installed. It also returns null when nothing matches.
     */
    private StickerInfo findStickerInfo(String packageName) {
        if (this.installedStickers == null) {
            installedStickers = StickerResourceManager.getInstance().getResourceList();
        }

        if (packageName.equalsIgnoreCase("emoji") ||
                packageName.equalsIgnoreCase("text") ||
                packageName.equalsIgnoreCase("freeCrop") ||
                packageName.equalsIgnoreCase("arrow") ||
                packageName.equalsIgnoreCase("sale") ||
                packageName.equalsIgnoreCase("tag") ||
                packageName.equalsIgnoreCase("giphy")) {
            return null;
        }

        StickerInfo stickerInfo = null;
        // The loop never breaks, so with duplicate package names the last match wins.
        for (StickerInfo info : stickerInfos) {
            if (packageName.equalsIgnoreCase(info.packageName)) {
                stickerInfo = info;
            }
        }

        if ((installedStickers != null)
                && (installedStickers.size() > 0)
                && installedStickers.contains(stickerInfo)) {
            return null;
        }
        return stickerInfo;
    }

    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts, so cache changes and a pending Giphy image are
        // picked up on every return.
        reloadStickers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recovers the host and canvas from the activity when onAttach's values are missing. While
        // the host is not finishing, the pager is re-bound and the video ad is initialized.
        if (editorHost == null) {
            editorHost = VideoAdController.class.cast(getActivity());
        }

        if (stickerCanvas == null && editorHost != null) {
            stickerCanvas = editorHost.getEditorController();
        }

        if ((editorHost != null) && (stickerCanvas != null) && !editorHost.getHostActivity().isFinishing()) {
            release();
            editorHost.initVideoAd();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mainHandler != null) {
            // Drops handler work still queued on the main thread, such as the delayed
            // addAdStickersAndRefresh and the server-fetch follow-up.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Always starts from fresh defaults. The cache is inserted after the first default only while
     * online, then the remaining new stickers are appended. For defaults [A,B,C], cache [X,Y] and
     * remaining [Z], the result is [A,X,Y,B,C,Z]. Without a cache, addAdStickersAndRefresh retries
     * 500 ms later.
     */
    private void reloadStickers() {
        stickerInfos = StickerUtils.getDefaultStickers();

        StickerList stickerInfoList = StickerUtils.loadCachedStickers();
        if (stickerInfoList != null) {
            if (InfocChecker.isNetworkAvailable(TheApplication.getAppContext())) {
                stickerInfos.addAll(1, stickerInfoList);
            }

            ArrayList<StickerInfo> nonStickerInfos = StickerUtils.loadRemainNewStickers();
            if ((nonStickerInfos != null) && (nonStickerInfos.size() > 0)) {
                stickerInfos.addAll(nonStickerInfos);
            }
            refreshStickerViews();
        } else {
            mainHandler.postDelayed(() -> addAdStickersAndRefresh(), 500);
        }

        // The flag is set before the download starts, so onGifDownloaded removes this fragment
        // afterwards. The holder is emptied so a later onStart does not insert the same GIF again.
        Image pendingGif = StoreMediaSaver.PendingImageHolder.getPendingImage();
        if (pendingGif != null) {
            pendingGifInsert = true;
            addGifSticker(pendingGif);
            StoreMediaSaver.PendingImageHolder.setPendingImage(null);
        }
    }

    /**
     * Runs 500 ms after reloadStickers and does nothing once the fragment is unavailable. Cached
     * stickers are inserted at index 1 only while online, then both views are refreshed.
     */
    private void addAdStickersAndRefresh() {
        if (isUnavailable()) {
            return;
        }

        if (InfocChecker.isNetworkAvailable(TheApplication.getAppContext())) {
            StickerList stickerInfoList = StickerUtils.loadCachedStickers();
            if (stickerInfoList != null) {
                stickerInfos.addAll(1, stickerInfoList);
            }
        }
        refreshStickerViews();
    }

    private boolean hasNativeName(StickerInfo info) {
        return !TextUtils.isEmpty(info.nativeName);
    }

    /**
     * Giphy entries are removed from stickerInfos before the pages are built. nonNativeStickers is
     * then recomputed from the same trimmed list.
     */
    private void refreshStickerViews() {
        stickerPageManager.removeGiphyStickers(requireActivity(), stickerInfos);
        stickerPageManager.buildStickerList(stickerInfos);
        nonNativeStickers.clear();
        for (StickerInfo info : stickerInfos) {
            if ((installedStickers == null || !installedStickers.contains(info))
                    && !hasNativeName(info)) {
                nonNativeStickers.add(info);
            }
        }

        // Until the adapter and indicator exist, only the data is rebuilt. Once they exist,
        // AppConfig's non-empty selection wins over the current one.
        if (stickerListAdapter != null && indicatorView != null) {
            if (!AppConfig.getSelectedPackage().isEmpty()) {
                selectedPackage = AppConfig.getSelectedPackage();
            }

            if (isDetached()) {
                return;
            }

            stickerListAdapter.notifyDataSetChanged();
            pageAdapter.updatePages(stickerPageManager.getStickers());

            indicatorView.setIndicatorNumber(stickerPageManager.countById(selectedPackage));
            selectCurrentPage();
            // The list was rebuilt without the giphy entry: its selected row is found again by
            // the selected package (a row taken while the list still held giphy, as on the return
            // from the search, could lie past the end, and Search read it).
            if (selectedPackage != null) {
                scrollToPackage(selectedPackage);
            }
        }
    }

    /**
     * On success the server list is reduced to the stickers that need showing. Errors and
     * completion are ignored, so a failed fetch leaves the cache unchanged.
     */
    private void loadStickersFromServer() {
        StickerResourceManager.getInstance().fetchResources(
                3,
                0, 100, true, StickerList.class, new ResourceCallback2<StickerList>() {
                    @Override
                    public void onSuccess(StickerList result) {
                        if (isUnavailable()) {
                            return;
                        }

                        StickerList needShowList = StickerUtils.selectLockedStickers(result);
                        // The cache is saved before the availability check, so a result that
                        // arrives after the fragment is gone is still used by the next reload.
                        mainHandler.post(() -> {
                            StickerUtils.saveCachedStickers(needShowList);
                            if (isUnavailable()) {
                                return;
                            }

                            reloadStickers();
                            release();
                        });
                    }

                    @Override
                    public void onError(int nErrorId, Exception exception) {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }

    /**
     * Looks up the selected package's page. When it is not found and there are pages beyond the
     * free-crop items, the first page after them is used, one further when GIFs are enabled. With
     * 2 free-crop items, GIFs enabled and 10 pages, that gives index 3. ViewPager clamps an index
     * of -1 to 0.
     */
    private void selectCurrentPage() {
        int index = stickerPageManager.indexOfSticker(selectedPackage);
        if ((index == -1) && (stickerPageManager.getStickers().size() > stickerPageManager.getFreeCropItemCount())) {
            index = stickerPageManager.getFreeCropItemCount();

            if (gifEnabled) {
                index++;
            }
        }
        stickerPager.setCurrentItem(index);
        // The AppConfig selection is consumed here, so it applies to one refresh only.
        AppConfig.setSelectedPackage(null);
    }

    public void onDestroy() {
        super.onDestroy();
        // Cancels the archive check if it has not run yet.
        if (reloadStickersTask != null) {
            BackgroundThread.getInstance().cancel(reloadStickersTask);
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        unregisterStickerReceiver();
    }

    public void onClick(View v) {
        int id = v.getId();

        // Both buttons open the store. Search requires a network, and it opens the Giphy tab (1)
        // when the selected row's package is "giphy", otherwise tab 0.
        if (id == R.id.pg_store_icon_font_root) {
            StoreActivity.start(getActivity(), 0, 2, false, false,
                    RuntimeCheck.getStoreSource(), null, false, (byte) 0, -1);
        } else if (id == R.id.search_btn) {
            if (InfocChecker.isNetworkAvailable(getContext())) {
                int giphyTab = getPackageNameAt(this.selectedIndex).equals("giphy") ? 1 : 0;
                StoreActivity.start(getActivity(), 0, 2, false, false,
                        RuntimeCheck.getStoreSource(), null, true, (byte) 0, giphyTab);
            } else {
                ToastUtils.showCentered(new WeakReference<>(getContext()),
                        getString(R.string.base_no_network_connection_toast));
            }
        }
    }

    @Override
    public boolean isActive() {
        return doneBubbleShown;
    }

    @Override
    public void setVisible(boolean visible) {
        doneBubbleShown = visible;
    }

    /**
     * Resets each sticker page's recycled views and redraws them. The same adapter is then
     * re-attached, because setAdapter returns ViewPager to page 0, and the current page is
     * restored afterwards. The done bubble then follows isActive.
     */
    @Override
    public void release() {
        if (stickerPager.getAdapter() instanceof StickerPagerAdapter) {
            StickerPagerAdapter pageAdapter = (StickerPagerAdapter) stickerPager.getAdapter();
            int currentPage = stickerPager.getCurrentItem();
            // Iterates a copy of the page views taken before the pager is re-bound.
            View[] pageViews = pageAdapter.getPageViews().toArray(new View[0]);
            for (View view : pageViews) {
                if (view instanceof StickerViewPage) {
                    StickerViewPage page = (StickerViewPage) view;
                    page.getRecyclerView().getRecycledViewPool().clear();
                    page.getRecyclerView().invalidate();
                    page.getRecyclerView().getAdapter().notifyDataSetChanged();
                }
            }
            stickerPager.setAdapter(pageAdapter);
            stickerPager.setCurrentItem(currentPage);
            pageAdapter = (StickerPagerAdapter) stickerPager.getAdapter();
            pageAdapter.notifyDataSetChanged();
        }
        if (isActive()) {
            doneBubbleLayout.setVisibility(View.VISIBLE);
        } else {
            doneBubbleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the pages from the current stickerInfos while keeping the visible page. When the
     * builder has no free-crop items, the bubble and indicator are hidden and the active flag is
     * cleared. Otherwise the indicator shows the selected package's count, with the current page
     * checked.
     */
    @Override
    public void bindItem(DecorationItem item) {
        if (stickerPager.getAdapter() instanceof StickerPagerAdapter) {
            StickerPagerAdapter pageAdapter = (StickerPagerAdapter) stickerPager.getAdapter();
            int currentPage = stickerPager.getCurrentItem();
            stickerPageManager.buildStickerList(stickerInfos);
            pageAdapter.updatePages(stickerPageManager.getStickers());
            stickerPager.setAdapter(pageAdapter);
            stickerPager.setCurrentItem(currentPage);
            if (stickerPageManager.getFreeCropCount() <= 0) {
                setVisible(false);
                doneBubbleLayout.setVisibility(View.GONE);
                indicatorView.setVisibility(View.GONE);
            } else {
                indicatorView.setIndicatorNumber(stickerPageManager.countById(selectedPackage));
                indicatorView.setChecked(currentPage);
            }
        }
    }

    /**
     * Play-state changes are ignored by this panel.
     */
    @Override
    public void setPlayState(VideoPlayer.PlayState state) {

    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    // The sticker panel plays no video, like the other panels' VideoPlayer sides.
    @Override
    public boolean isPrepared() {
        return false;
    }

    /**
     * The pager and its indicator frame are always shown or hidden together.
     */
    private void setPagerHidden(boolean hidden) {
        if (hidden) {
            stickerPager.setVisibility(View.GONE);
            indicatorFrame.setVisibility(View.GONE);
        } else {
            stickerPager.setVisibility(View.VISIBLE);
            indicatorFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A linear scan over stickerInfos. Each match updates selectedIndex, scrolls and redraws, so
     * with duplicates the last match ends up selected. When nothing matches, selectedIndex is left
     * unchanged.
     */
    private void scrollToPackage(String packageName) {
        if (stickerInfos == null) {
            return;
        }
        for (int i = 0; i < stickerInfos.size(); i++) {
            if (packageName.equals(stickerInfos.get(i).packageName)) {
                selectedIndex = i;
                stickerListView.scrollToPosition(i);
                stickerListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns null before the list is loaded; position must lie inside stickerInfos.
     */
    private String getPackageNameAt(int position) {
        return stickerInfos == null ? null : stickerInfos.get(position).packageName;
    }

    /**
     * Uses the application context, so delivery does not depend on this fragment's context.
     */
    private void registerStickerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_STICKER_DOWNLOADED");
        intentFilter.addAction("ACTION_STICKER_DELETE");
        TheApplication.getApplication().registerReceiver(stickerReceiver, intentFilter);
    }

    /**
     * Nulling the field after the unregister makes a second call a no-op.
     */
    private void unregisterStickerReceiver() {
        if (stickerReceiver != null) {
            TheApplication.getApplication().unregisterReceiver(stickerReceiver);
            stickerReceiver = null;
        }
    }

    /**
     * Ignored until onActivityCreated has created the builder; afterwards it starts a server
     * fetch.
     */
    public void onStickerChanged() {
        if (stickerPageManager == null) {
            return;
        }
        loadStickersFromServer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive at this fragment. 1003 comes from MainProcessDialogActivity; only
        // RESULT_OK with data clears the pages and reloads. 10001 is forwarded to the preview
        // dialog found by its tag in the child fragment manager.
        switch (requestCode) {
            case 1003: {
                if (resultCode != Activity.RESULT_OK) {
                    break;
                } else if (data != null) {
                    if (stickerPageManager != null) {
                        stickerPageManager.getStickers().clear();
                    }

                    if (pageAdapter != null) {
                        List<View> viewlist = pageAdapter.getPageViews();
                        if (viewlist != null) {
                            viewlist.clear();
                        }

                    }
                    reloadStickers();
                    release();
                }
                break;
            }
            case 10001 : {
                DetailPreviewDlgFragment fragment = (DetailPreviewDlgFragment) getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Casts the current activity on every call, so it fails if the host does not implement
     * VideoAdController.
     */
    @Override
    public VideoAdController getAdHost() {
        return VideoAdController.class.cast(getActivity());
    }

    @Override
    public ItemHost getController() {
        // Returns the canvas taken in onAttach, or recovered in onResume.
        return stickerCanvas;
    }

    public static String getShownStickerIds() {
        return shownStickerIds;
    }

    public static void clearShownStickerIds() {
        shownStickerIds = "";
    }

    /**
     * Fuel's destination callback; it ignores both arguments and returns the file chosen
     * beforehand.
     */
    private static File identityFile(File file, com.github.kittinunf.fuel.core.Response response, com.github.kittinunf.fuel.core.Request request) {
        return file;
    }

    /**
     * Lets the inner pager adapter pass the fragment itself, where this would mean the adapter.
     */
    private StickerViewFragment asFragment() {
        return this;
    }

    /**
     * Cached in each list row's tag so the views are looked up only once per row.
     */
    static class StickerViewHolder {
        public ImageView iconView;
        public ImageView stateView;
        public ImageView adView;
        public View selectedView;
        public LinearLayout freeCropRoot;
    }

    /**
     * Each StickerInfo2 group becomes one page view held in pageViews. instantiateItem attaches
     * that stored view instead of creating a new one. The adapter is also the pager's page
     * listener.
     */
    public class StickerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private List<StickerInfo2> pageGroups;
        private List<View> pageViews;

        public StickerPagerAdapter(List<StickerInfo2> pages) {
            if (pages == null) {
                pages = new ArrayList<>();
            }
            updatePages(pages);
        }

        public List<View> getPageViews() {
            return pageViews;
        }

        /**
         * Reuses one pageViews list across updates. A free-crop group with type -1 becomes an
         * empty-state page, whose button sends the free-crop event to the host. If the fragment
         * detaches or loses its context mid-build, the method stops before notifyDataSetChanged
         * and keeps the pages built so far.
         */
        public void updatePages(List<StickerInfo2> pageGroups) {
            this.pageGroups = pageGroups;
            if (pageViews == null) {
                pageViews = new ArrayList<>();
            }
            pageViews.clear();

            for (StickerInfo2 group : pageGroups) {
                if ("freeCrop".equals(group.path) && (group.type == -1)) {
                    // Without a host this group gets no page, so the page list can end up shorter
                    // than pageGroups.
                    if (editorHost != null) {
                        View v = LayoutInflater.from(editorHost.getAppContext()).inflate(R.layout.sticker_free_crop_empty_page, null);
                        TextView tv = (TextView) v.findViewById(R.id.sticker_bubble_create_textview);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editorHost.handleEvent(0, -1, ToolSourceResolver.getToolSource(), AppPrefUtils.getFreeCropConfig());
                            }
                        });
                        pageViews.add(v);
                    }
                } else {
                    if (asFragment() == null || isDetached() || getContext() == null) {
                        return;
                    }
                    StickerViewPage page = new StickerViewPage(group, asFragment(), getContext());
                    pageViews.add(page);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same View instance is re-added each time, so it has to have been removed by
            // destroyItem first.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The key object is the page view itself, so identity decides.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return pageViews == null ? 0 : pageViews.size();
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Ignores indexes past the builder's list. A page from another package becomes the
         * selection; for "giphy" the pager is hidden and the method returns. Otherwise the list is
         * scrolled and the indicator updated. The indicator is hidden for pages with a negative
         * type, such as the free-crop empty page.
         */
        @Override
        public void onPageSelected(int index) {
            if ((stickerPageManager == null) || (index >= stickerPageManager.getStickers().size())) {
                return;
            }
            int pageType = stickerPageManager.getStickers().get(index).type;

            if (stickerPageManager.isDifferentAt(selectedPackage, index)) {
                selectedPackage = stickerPageManager.getStickers().get(index).path;

                if ("giphy".equals(selectedPackage)) {
                    scrollToPackage(selectedPackage);
                    setPagerHidden(true);
                    return;
                }
                setPagerHidden(false);
                indicatorView.setIndicatorNumber(stickerPageManager.countById(selectedPackage));
            }
            setPagerHidden("giphy".equals(selectedPackage));
            scrollToPackage(selectedPackage);

            StickerInfo2 group = pageGroups.get(index);
            indicatorView.setChecked(group.type);
            indicatorView.setIndicatorNumber(stickerPageManager.countById(selectedPackage));
            if (pageType < 0) {
                indicatorView.setVisibility(View.GONE);
            } else {
                indicatorView.setChecked(pageType);
                indicatorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rows mirror stickerInfos by position. getItem and getItemId return fixed values, since the
     * click handler works from positions.
     */
    private class StickerListAdapter extends BaseAdapter implements View.OnClickListener {
        StickerViewHolder holder;
        private IabPurchaseState purchaseState;

        public int getCount() {
            return stickerInfos == null ? 0 : stickerInfos.size();
        }

        public Object getItem(int index) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void onClick(View v) {
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(editorHost.getAppContext())
                        .inflate(R.layout.slidingmenu_list_item, null);
            }
            if (view.getTag() != null) {
                holder = (StickerViewHolder) view.getTag();
            } else {
                holder = new StickerViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.slidingmenu_image_icon);
                holder.stateView = (ImageView) view.findViewById(R.id.slidingmenu_image_state);
                holder.freeCropRoot = (LinearLayout) view.findViewById(R.id.pg_free_crop_root);
                holder.adView = (ImageView) view.findViewById(R.id.slidingmenu_image_ad);
                holder.selectedView = view.findViewById(R.id.selected_state);
                holder.adView.setVisibility(View.GONE);
                view.setTag(holder);
            }

            // The row at selectedIndex gets a dark background and a visible selection mark.
            if (selectedIndex == position) {
                view.setBackgroundColor(Color.parseColor("#242D33"));
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                holder.selectedView.setVisibility(View.INVISIBLE);
            }

            StickerInfo info = stickerInfos.get(position);
            // State 3: the sticker ships with the app's resources
            if (info.archieveState == 3) {
                try {
                    // The free-crop icon in the first row shows its own layout. An out-of-memory
                    // error or a missing resource leaves the row partly set instead of failing.
                    if ((info.nativeIconId == R.string.iconfont_free_crop) && (position == 0)) {
                        holder.freeCropRoot.setVisibility(View.VISIBLE);
                        holder.iconView.setVisibility(View.GONE);
                    } else {
                        holder.freeCropRoot.setVisibility(View.GONE);
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageResource(info.nativeIconId);
                    }

                    holder.stateView.setVisibility(View.INVISIBLE);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Downloadable row: it counts as installed when an installed sticker has the same
                // id.
                if (installedStickers == null) {
                    installedStickers = StickerResourceManager.getInstance().getResourceList();
                }

                IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPayInfo();
                boolean isInstalled = false;

                if (installedStickers != null) {
                    for (StickerInfo installed : installedStickers) {
                        if (TextUtils.equals(installed.id, info.id)) {
                            isInstalled = true;
                            break;
                        }
                    }
                }

                // A paid sticker that the current purchase state does not unlock shows as not
                // installed. This applies only once payInfo is ready; before that, the installed
                // state stands.
                if (ResourceLockUtils.isIapResource(info)
                        && !ResourceLockUtils.isAccessible(info, purchaseState, payInfo)
                        && payInfo.isReady()) {
                    isInstalled = false;
                }

                if (isInstalled) {
                    holder.stateView.setVisibility(View.INVISIBLE);
                } else {
                    // Skipped while the fragment is unavailable, because getResources needs it
                    // attached.
                    if (!isUnavailable()) {
                        if (BaseResourcesInfo.needToShowCrownIcon(info)) {
                            holder.stateView.setImageDrawable(
                                    getResources().getDrawable(R.drawable.icon_premium));
                        } else {
                            holder.stateView.setImageDrawable(
                                    getResources().getDrawable(R.drawable.icon_download_s));
                        }
                        holder.stateView.setVisibility(View.VISIBLE);
                    }
                }
                // Each type-2 id is logged once per process, tracked through the static
                // shownStickerIds.
                if (info.type == 2 && !shownStickerIds.contains(info.id)) {
                    shownStickerIds = shownStickerIds + "," + info.id;
                    MaterialLog.logResource(1, (LockStateCode.getLockStateCode(info)), info);
                }
                holder.iconView.setVisibility(View.VISIBLE);
                holder.freeCropRoot.setVisibility(View.GONE);
                String url = info.logoUrl;
                if (!TextUtils.isEmpty(url) && getActivity() != null) {
                    try {
                        // Loads through the application context, so the request is not bound to
                        // this fragment's lifecycle. Load failures and errors fall back to the
                        // default sticker icon.
                        Glide.with(TheApplication.getAppContext())
                                .asBitmap()
                                .load(url)
                                .placeholder(R.drawable.icon_sticker_default)
                                .error(R.drawable.icon_sticker_default)
                                .into(holder.iconView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return view;
        }

        private void setPurchaseState(IabPurchaseState state) {
            this.purchaseState = state;
        }
    }
}
