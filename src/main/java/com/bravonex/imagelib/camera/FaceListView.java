/*
 * Shows face stickers as a strip of group tabs above a ViewPager of five-column sticker grids, one
 * page per group. The pages come from the cached sticker response, or from a fixed two-tab offline
 * layout when that response is missing or loading fails. Tapping a sticker either selects it at
 * once, starts its download, or queues it behind the download already running. A finished download
 * starts the next queued sticker or, if none is queued, selects the one just downloaded. Selection
 * is shared with the host through OnStickerSelectedListener and through the static
 * CameraConfig.lastIndex and unselectedIndex, which also decide the page shown after a rebuild.
 * Call setFragment and setEnterFrom before updateStickerCache, because page building reads
 * enterFrom and many paths stop early when fragment is null.
 */
package com.bravonex.imagelib.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.TipPopup;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCallback;
import com.bravonex.baselib.sns.cache.SnsResponseCache;
import com.bravonex.baselib.sns.data.response.CameraStickerGroup;
import com.bravonex.baselib.sns.data.response.CameraStickerMember;
import com.bravonex.baselib.sns.data.response.CameraStickerModel;
import com.bravonex.baselib.sns.data.response.CameraStickerResponse;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.camera.adapter.FaceStickerAdapter;
import com.bravonex.imagelib.resources.facesticker.FaceStickerHelper;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;
import com.bravonex.imagelib.resources.facesticker.FaceStickerList;
import com.bravonex.imagelib.resources.facesticker.FaceStickerManager;
import com.bravonex.imagelib.resources.facesticker.FreeCropFaceStickerManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import jp.co.cyberagent.android.gpuimage.face.DefaultFaceStickerHelper;
import jp.co.cyberagent.android.gpuimage.face.FaceLayer;
import jp.co.cyberagent.android.gpuimage.face.StickerConfig;

/**
 * Face (Filter) List View
 */
public class FaceListView extends LinearLayout {

    /**
     * Context given to the constructor; used for adapters, inflation, dialogs and the tip popup,
     * next to getContext().
     */
    private Context context;

    /**
     * Tab strip with one item per group; a new GroupListAdapter replaces the old one on every
     * rebuild.
     */
    private RecyclerView groupList;

    private ViewPager viewPager;

    /**
     * One grid manager per page, kept parallel to stickerLists and stickerAdapters: index i in all
     * three is page i, which is also tab position i.
     */
    private GridLayoutManager[] gridLayoutManagers;

    private GroupListAdapter groupAdapter;

    /**
     * Also registered as the page change listener, so swiping a page moves the highlighted tab.
     */
    private FacePagerAdapter pagerAdapter;

    /**
     * Recreated, sized to the group count, by every populateGroups or loadOfflineGroups call.
     */
    private RecyclerView[] stickerLists;

    private FaceStickerAdapter[] stickerAdapters;

    /**
     * FIFO of stickers tapped while another download runs; kept in step with pendingPositions, so
     * polling both gives a sticker and the page it was tapped on.
     */
    private Queue<FaceStickerInfo> pendingStickers = new LinkedList<>();

    private Queue<Integer> pendingPositions = new LinkedList<>();

    /**
     * True from downloadSticker until onSuccess, onError or onFinish; while it is true, or while
     * the queue is non-empty, new taps are queued instead of downloaded.
     */
    private boolean isDownloading = false;

    /**
     * Sticker that selectSticker acts on; it is set by taps, by locateSticker and by preselection,
     * and selectSticker reads it rather than its index arguments.
     */
    private FaceStickerInfo currentSticker;
    private IconFontTextView cancelIcon;

    private HashSet<String> pendingIds = new HashSet<>();

    /**
     * Built by mergeGroups and keyed by the sticker id string; group members, which hold int
     * identifiers, are looked up with Integer.toString(identifier).
     */
    Map<String, FaceStickerInfo> stickerInfoMap;

    private Fragment fragment;

    /**
     * A value of 2 turns on picker mode; several other values change which page populateGroups
     * shows first.
     */
    private byte enterFrom;

    /**
     * When non-empty, turns on picker mode and names the sticker to preselect.
     */
    private String initialStickerId;

    /**
     * Group id as a string; getPositionByTabId turns it into a page index, falling back to group
     * 12 when it is not numeric.
     */
    private String tabId;

    /**
     * Set by updateStickerCache from whether stickerInfoMap already held entries before the
     * reload.
     */
    boolean hasCachedStickers;

    /**
     * Last tapped grid cell; chooseSticker does nothing while it is null and centres the tip popup
     * horizontally on it.
     */
    private View clickedView;

    private OnStickerSelectedListener listener;

    private TipPopup tipPopup;

    private boolean isPinned = false;

    /**
     * Page position whose tab is highlighted; bindItem compares each tab's position with it to
     * choose the selected or deselected icon.
     */
    private int scrollPosition;

    /**
     * Each of these three flags limits its drag event to a single report per view instance.
     */
    private boolean scrollReported = false;
    private boolean firstPageReported = false;
    private boolean secondPageReported = false;

    /**
     * Set when group "14" has no free-crop stickers; that page then becomes a tip view with a
     * create button, and setSmallCameraIcon hides the camera icon while it is shown.
     */
    private boolean wowListEmpty = false;

    /**
     * Preselection for picker mode, built in populateGroups from initialStickerId or, for
     * enterFrom 2, from the first page.
     */
    private StickerSelection stickerSelection;
    /**
     * When non-null, populateGroups does not auto-select a preselected sticker that is already
     * ready.
     */
    private FaceStickerInfo currentFaceStickerInfo;

    /**
     * Only the length of this array is read, and it sets the offline layout to two tabs.
     */
    private String[] tabIds = new String[]{"clip", "hot"};

    /**
     * Sticker ids for which the "fool" tip popup has already been built, mirrored in
     * AppPreferences as a semicolon-joined string; loaded lazily by getCurrentShownList.
     */
    private List<String> shownStickerIds;

    private boolean resumed = false;

    /**
     * Reports one event the first time the tab strip is dragged, and only when the host fragment
     * is a CameraPreviewFragment.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (!scrollReported && newState == RecyclerView.SCROLL_STATE_DRAGGING && fragment != null
                    && fragment instanceof CameraPreviewFragment) {
                scrollReported = true;
                CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                cameraFragment.reportEvent((byte) 18);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    };

    /**
     * Constructor used for layout inflation; no initial sticker or tab is set, so picker mode
     * depends only on enterFrom being set to 2.
     */
    public FaceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Constructor for code; a non-empty initialStickerId here puts the view in picker mode.
     */
    public FaceListView(Context context, String initialStickerId, String tabId, boolean isPinned) {
        super(context);
        this.context = context;
        this.initialStickerId = initialStickerId;
        this.tabId = tabId;
        this.isPinned = isPinned;
        initViews();
    }

    /**
     * Empties the download queue; the error path calls it, so stickers queued behind a failed
     * download are dropped rather than retried.
     */
    public void clearPending() {
        if (pendingStickers.size() > 0) {
            pendingStickers.clear();
        }
        if(pendingPositions.size() > 0){
            pendingPositions.clear();
        }
        if(pendingIds != null){
            pendingIds.clear();
        }
        if(groupList != null){
            groupList.removeCallbacks(null);
        }
    }

    /**
     * Entry point that (re)builds the view: it records whether stickers were already mapped, then
     * reloads groups asynchronously.
     */
    public void updateStickerCache() {
        if (stickerInfoMap != null && stickerInfoMap.size() > 0) {
            hasCachedStickers = true;
        } else {
            hasCachedStickers = false;
        }
        loadGroups();
    }

    /**
     * Reads the cached response on the io scheduler, merges it there, and builds the UI on the
     * main thread; any exception thrown inside subscribe, including one from mergeGroups, reaches
     * onError and falls back to the offline layout.
     */
    private void loadGroups() {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                SnsResponseCache<CameraStickerResponse> cache =
                        new SnsResponseCache<>(CameraStickerResponse.class);
                CameraStickerResponse response = (CameraStickerResponse) cache.load();
                if (response != null && response.dataResponse != null &&
                        response.dataResponse.cameraStickerGroupList != null) {
                    emitter.onNext(mergeGroups(response.dataResponse.cameraStickerGroupList,
                            response.dataResponse.cameraStickerModelList));
                } else {
                    // RxJava 2's emitter does not pass a null value on; it signals onError
                    // instead, so this branch also ends in loadOfflineGroups.
                    emitter.onNext(null);
                }
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    public void onSubscribe(Disposable disposable) {

                    }

                    public void onNext(Object stickers) {
                        // The raw Observer delivers an Object, which is either the merged group
                        // list or null.
                        handleGroups((List<CameraStickerGroup>) stickers);
                    }

                    public void onError(Throwable throwable) {
                        loadOfflineGroups();
                    }

                    public void onComplete() {

                    }

                    // After the pages are built, the camera fragment is told to use
                    // CameraConfig.lastIndex as its sticker id and to refresh its panel.
                    public void handleGroups(List<CameraStickerGroup> groups) {
                        if (groups != null) {
                            populateGroups(groups);
                            if (fragment instanceof CameraPreviewFragment) {
                                CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                                cameraFragment.setStickerId(String.valueOf(CameraConfig.lastIndex));
                                cameraFragment.refreshPanel();
                            }

                        } else {
                            loadOfflineGroups();
                        }

                        // Integer.valueOf("14").intValue() is just 14, so this runs when the
                        // requested tab or the last remembered group is group 14.
                        if ("14".equalsIgnoreCase(tabId)
                                || CameraConfig.unselectedIndex == Integer.valueOf("14").intValue()) {
                            FreeCropFaceStickerManager manager = FreeCropFaceStickerManager.getInstance();
                            // A null free-crop resource list is reported as an event before the
                            // camera icon is updated.
                            if (manager.getResourceList() == null) {
                                CameraPreviewFragment cameraFragment =
                                        (CameraPreviewFragment) fragment;
                                cameraFragment.reportEvent((byte) 33,
                                        Integer.valueOf("14").intValue());
                            }
                            setSmallCameraIcon(Integer.valueOf("14"));
                        }
                    }
                });
    }

    /**
     * Most reporting and navigation paths check or cast this fragment to CameraPreviewFragment.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setEnterFrom(byte enterFrom) {
        this.enterFrom = enterFrom;
    }


    public void setCurrentFaceStickerInfo(FaceStickerInfo info) {
        this.currentFaceStickerInfo = info;
    }

    public void setListener(OnStickerSelectedListener listener) {
        this.listener = listener;
    }

    public void setCurSticker(int index) {

    }

    /**
     * Does nothing until chooseSticker has created a popup.
     */
    public void toggleTip(boolean status) {
        if (tipPopup != null) {
            if (status) {
                tipPopup.show();
            } else {
                tipPopup.dismiss(true);
            }
        }
    }


    /**
     * Inflates the layout with attachToRoot set, so its children are added to this LinearLayout;
     * grids and pages are built later by populateGroups or loadOfflineGroups.
     */
    private void initViews() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.face_listview_layout, this, true);
        groupList = (RecyclerView) root.findViewById(R.id.group_list);
        cancelIcon = (IconFontTextView) root.findViewById(R.id.cancel_faceSticker_icon_font);
        groupList.addOnScrollListener(scrollListener);
        cancelIcon.setOnClickListener(v -> onCancelClicked(v));
        viewPager = (ViewPager) root.findViewById(R.id.face_view_viewpager);

        // The pager background depends on the camera type reported by CameraController.
        if(CameraController.getInstance().getCameraType() == 2){
            viewPager.setBackgroundResource(R.color.text_dark_headline);
        }else{
            viewPager.setBackgroundColor(Color.parseColor("#80272727"));
        }
    }

    /**
     * Clears the selection: it resets lastIndex to 0, sends the listener a placeholder sticker
     * with id "0" and the stop-tracker icon, and clears selectedId on the page now shown.
     */
    private void onCancelClicked(View v) {
        if (fragment != null && fragment instanceof CameraPreviewFragment) {
            CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
            cameraFragment.reportEvent((byte) 21);
        }
        CameraConfig.lastIndex = 0;
        if (listener != null) {
            FaceStickerInfo faceStickerInfo = new FaceStickerInfo("0", "null", R.drawable.imagelib_icon_stop_tracker);
            listener.onStickerSelected(faceStickerInfo);
        }
        if (viewPager != null) {
            int curIndex = viewPager.getCurrentItem();
            // curIndex comes from the pager, so it is a page index into the same arrays that
            // populateGroups built.
            if (stickerAdapters != null && stickerAdapters[curIndex] != null) {
                stickerAdapters[curIndex].selectedId = 0;
                stickerAdapters[curIndex].notifyDataSetChanged();
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Switches a grid cell from its download icon to its progress bar; a null view is ignored.
     */
    protected void setItemViewState(View view) {
        if (view == null) {
            return;
        }
        View icon = view.findViewById(R.id.roidapp_imagelib_faceSticker_download_ico);
        icon.setVisibility(View.GONE);
        View progressBar = view.findViewById(R.id.download_progressbar);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Find the index of the sticker in its page
     */
    private int indexOfSticker(FaceStickerInfo fInfo, int curIndex) {
        if (stickerAdapters.length <= curIndex || stickerAdapters[curIndex].getDataCount() == 0
                || fInfo == null) {
            return 0;
        }

        for (int i = 0; i < stickerAdapters[curIndex].getDataCount(); i++) {
            if (stickerAdapters[curIndex].getItem(i).id.equalsIgnoreCase(fInfo.id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * return the position of a sticker in the current group whose tag is tabId
     */
    private int findStickerPosition(String stickerId) {
        int curIndex = getPositionByTabId();
        if (curIndex >= stickerAdapters.length || stickerAdapters[curIndex].getDataCount() == 0) {
            return 0;
        }

        for (int i = 0; i < stickerAdapters[curIndex].getDataCount(); i++) {
            if (stickerAdapters[curIndex].getItem(i).id.equalsIgnoreCase(stickerId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Locate the stickerInfo
     */
    private FaceStickerInfo findStickerInfo(String stickerId) {
        FaceStickerInfo stickerInfo = null;
        int curIndex = getPositionByTabId();
        if (curIndex >= stickerAdapters.length || stickerAdapters[curIndex] == null) {
            return null;
        }

        for (int i = 0; i < stickerAdapters[curIndex].getDataCount(); i++) {
            if (stickerAdapters[curIndex].getItem(i).id.equalsIgnoreCase(stickerId)) {
                stickerInfo = (FaceStickerInfo) stickerAdapters[curIndex].getItem(i);
            }
        }
        return stickerInfo;
    }

    /**
     * Parses tabId as a group id and returns the first tab position with that id, or 0 if none. A
     * null or non-numeric tabId throws NumberFormatException, which falls back to group 12.
     * Example: tabs with ids [14, 1, 7] and tabId "7" give 2; tabId "abc" looks for 12 and gives
     * 0.
     */
    private int getPositionByTabId() {
        int tab;
        try {
            tab = Integer.valueOf(tabId).intValue();
        } catch (NumberFormatException e) {
            AppLog.debug("FaceListView getPositionByTabId NumberFormatException ");
            tab = 12;
        }
        int position = 0;
        for (int i = 0; i < groupAdapter.getItemCount(); i++) {
            if (groupAdapter.getItemId(i) == tab) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * groupAdapter.getItemId clamps positions past the end to the last group, so an index that is
     * too large still yields a group id.
     */
    private int getGroupId(int position) {
        return (int) groupAdapter.getItemId(position);
    }

    /**
     * Inverse of getGroupId; a group id that is not present maps to position 0.
     */
    private int getGroupPosition(int groupId) {
        int position = 0;
        for (int i = 0; i < groupAdapter.getItemCount(); i++) {
            if (groupAdapter.getItemId(i) == groupId) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Searches every page for the id and sets currentSticker to each match it meets; the break
     * only leaves the inner loop, so with duplicates the last page that holds the id wins. Returns
     * 0 and leaves currentSticker unchanged when nothing matches. Example: id "42" on pages 1 and
     * 3 gives 3.
     */
    private int locateSticker(String stickerId) {
        int index = 0;
        for (int i = 0; i < stickerAdapters.length; i++) {
            for (int j = 0; j < stickerAdapters[i].getDataCount(); j++) {
                if (stickerAdapters[i].getItem(j).id.equalsIgnoreCase(stickerId)) {
                    currentSticker = (FaceStickerInfo) stickerAdapters[i].getItem(j);
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Membership comes from the queue's contains, so it follows FaceStickerInfo.equals.
     */
    private boolean isPending(FaceStickerInfo sticker) {
        if (pendingStickers.size() == 0) {
            return false;
        }

        for (int i = 0; i < pendingStickers.size(); i++) {
            if (pendingStickers.contains(sticker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies currentSticker as the selection; stickerIndex is used only for the final scroll.
     * With no current sticker it just switches to the page, if that page exists.
     */
    private void selectSticker(final int stickerIndex, final int groupPosition) {
        // Defend NPE
        if (currentSticker == null) {
            if (groupPosition < stickerAdapters.length && stickerAdapters[groupPosition] != null) {
                viewPager.setCurrentItem(groupPosition);
            }
            return;
        }

        // A timeLimit of 1 makes the camera fragment show its time-limit tip for this sticker.
        if (currentSticker.timeLimit == 1) {
            if (fragment != null && fragment instanceof CameraPreviewFragment) {
                CameraPreviewFragment previewFragment = (CameraPreviewFragment) fragment;
                previewFragment.showTimeLimitTip(currentSticker);
            }
        }

        // currentSticker.id must be numeric here; a non-numeric id throws NumberFormatException
        // before any state changes.
        CameraConfig.lastIndex = Integer.valueOf(currentSticker.id);
        // Stores the group id rather than the position, so jumpToLastIndex can find the page again
        // after a rebuild through getGroupPosition.
        CameraConfig.unselectedIndex = getGroupId(groupPosition);

        if (listener != null) {
            listener.onStickerSelected(currentSticker);
        }

        // Leaves exactly one adapter carrying the selected id and zeroes every other page, then
        // rebinds each one so old highlights clear.
        for (int i = 0; i < stickerAdapters.length; i++) {
            if (i == groupPosition) {
                stickerAdapters[groupPosition].selectedId = Integer.valueOf(currentSticker.id);
            } else {
                stickerAdapters[i].selectedId = 0;
            }
            stickerAdapters[i].notifyDataSetChanged();
        }
        viewPager.setCurrentItem(groupPosition);
        // Moves the tab highlight and updates the seek bar and camera icon for the newly shown
        // group.
        setPositionByScrollPos(groupPosition);

        // Uses clickedView, so the tip popup can appear only after a tap has recorded a cell.
        chooseSticker(currentSticker.id);

        // The scroll runs 100 ms after setCurrentItem, and its bounds check keeps it safe if
        // stickerLists has since been rebuilt smaller.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (groupPosition >= 0 && groupPosition < stickerLists.length) {
                    stickerLists[groupPosition].scrollToPosition(stickerIndex);
                }
            }
        }, 100);
    }

    /**
     * Download a sticker
     */
    private void downloadSticker(FaceStickerInfo sticker, final int groupPosition) {
        if (fragment == null) {
            return;
        }
        isDownloading = true;
        FaceStickerManager.getInstance().downloadSticker(sticker, fragment.getFragmentManager(), new ResourceCallback<String>() {

            @Override
            public void onProgress(int rate) {
                if (viewPager != null) {
                    int curIndex = viewPager.getCurrentItem();
                    if (curIndex == groupPosition) {
                        // RecyclerView children exist only for visible cells, so the child index
                        // is the adapter position minus the first visible position. Example:
                        // sticker at position 12 with 10 first visible gives child 2.
                        int offset = indexOfSticker(sticker, groupPosition) - gridLayoutManagers[groupPosition].findFirstVisibleItemPosition();
                        if (stickerLists[groupPosition] != null && stickerLists[groupPosition].getChildAt(offset) != null
                                && stickerLists[groupPosition].getChildAt(offset).findViewById(R.id.download_progressbar) != null) {
                            FaceListView.this.setItemViewState(stickerLists[groupPosition].getChildAt(offset));
                            ProgressBar bar = (ProgressBar) stickerLists[groupPosition].getChildAt(offset).findViewById(R.id.download_progressbar);
                            bar.setProgress(rate);
                        }
                        // The rate is also handed to the adapter, apart from the direct
                        // ProgressBar update above.
                        stickerAdapters[groupPosition].setProgress(rate);
                    }

                }
            }

            @Override
            public void onSuccess(String result, long startTime) {
                // A detached fragment stops all handling here, so the queue is not advanced.
                if (fragment == null || !fragment.isAdded()) {
                    return;
                }
                isDownloading = false;
                // Marks the downloaded sticker itself as ready, whatever was tapped meanwhile.
                if (sticker != null) {
                    // Marks the downloaded sticker itself ready and registers it with the manager,
                    // whatever the user tapped while it was downloading.
                    sticker.archieveState = BaseResourcesInfo.RESOURCE_STATE_OK;
                    sticker.archivesPath = result;
                    FaceStickerManager.getInstance().addDownloaded(sticker);
                    if (fragment != null && fragment instanceof CameraPreviewFragment) {
                        CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                        long endTime = System.currentTimeMillis();
                        try {
                            // endTime - startTime is the download's elapsed milliseconds, cast down
                            // to int.
                            cameraFragment.reportEvent((byte) 23,
                                    (byte) 1, (int) (endTime - startTime),
                                    Integer.parseInt(currentSticker.id));
                        } catch (NumberFormatException e) {
                            AppLog.debug("Cannot parse face sticker info ID!");
                        }
                    }
                }

                // With more queued stickers, the next download starts at once and the finished
                // cell is only refreshed, not selected.
                if (pendingStickers.size() != 0) {
                    downloadSticker(pendingStickers.poll(), pendingPositions.poll());

                    int offset = -1;
                    if (groupPosition < gridLayoutManagers.length) {
                        offset = indexOfSticker(sticker, groupPosition)
                                - gridLayoutManagers[groupPosition].findFirstVisibleItemPosition();
                    }
                    if (offset != -1 && stickerLists[groupPosition] != null
                            && stickerLists[groupPosition].getChildAt(offset) != null) {
                        stickerAdapters[groupPosition].notifyItemChanged(offset);
                    }
                } else {
                    // With an empty queue the finished sticker is selected; in picker mode this
                    // happens only when a preselection exists.
                    int curIndex = indexOfSticker(sticker, groupPosition);
                    if (isPickerMode() == false) {
                        selectSticker(curIndex, groupPosition);
                    } else {
                        AppLog.verbose("getOK " + stickerSelection);
                        if (stickerSelection != null) {
                            selectSticker(curIndex, groupPosition);
                        }
                    }
                }
                // Clears the checked mark that the tap set through toggleChecked.
                if (groupPosition >= 0 && groupPosition < stickerAdapters.length) {
                    stickerAdapters[groupPosition].removeChecked(indexOfSticker(sticker, groupPosition));
                }
            }

            @Override
            public void onError(int errorCode, Exception e, long startTime) {
                if (fragment != null && fragment instanceof CameraPreviewFragment) {
                    CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                    long endTime = System.currentTimeMillis();
                    cameraFragment.reportEvent((byte) 23,
                            (byte) 2, (int) (endTime - startTime), getDownloadFailWow());
                }
                isDownloading = false;
                clearPending();
            }

            @Override
            public void onFinish() {
                isDownloading = false;
            }

        });
    }

    /**
     * Numeric id of currentSticker, or 0 when there is none or its id is not numeric.
     */
    private int getDownloadFailWow() {
        int wow = 0;
        if (currentSticker != null) {
            try {
                wow = Integer.valueOf(currentSticker.id).intValue();
            } catch (NumberFormatException e) {
                wow = 0;
            }
        }
        return wow;
    }

    /**
     * Runs on the io thread. It turns every model into a FaceStickerInfo in a fresh
     * stickerInfoMap, then prunes the groups in place: members that are local stickers or 3D
     * stickers are removed, and groups whose list is null or becomes empty are dropped. Example: a
     * group with members [local, 3D, 42] keeps [42]; a group holding only local stickers
     * disappears. The lists from the cached response are changed directly.
     */
    private List<CameraStickerGroup> mergeGroups(List<CameraStickerGroup> groups,
                                                 List<CameraStickerModel> models) {
        stickerInfoMap = new HashMap<>();
        for (CameraStickerModel model : models) {
            FaceStickerInfo fInfo = new FaceStickerInfo();
            fInfo.id = model.identifier;
            fInfo.author = model.author;
            fInfo.packageName = model.identifier;
            if ("1".equals(model.pinned)) {
                // A pinned value of "1" marks the sticker as new; any other value, null included,
                // makes it common.
                fInfo.type = BaseResourcesInfo.RESOURCE_TYPE_NEW;
            } else {
                fInfo.type = BaseResourcesInfo.RESOURCE_TYPE_COMMON;
            }

            fInfo.archivesUrl = model.path;
            try {
                // A missing or non-numeric zip size becomes 0.
                fInfo.archivesSize = Integer.parseInt(model.zip_size);
            } catch (NumberFormatException e) {
                fInfo.archivesSize = 0;
            }
            fInfo.logoUrl = model.getLogoUrl();
            fInfo.big225IconUrl = model.getBigLogoUrl();
            fInfo.limitEndTime = model.endTime;
            fInfo.timeLimitBgColor = model.time_limit_background_color;
            if ("0".equals(model.unlockType)) {
                fInfo.setLockState(2);
            }

            fInfo.archivesPath = FaceStickerHelper.getStickerDir(fInfo.packageName);
            // Download state has three cases: built-in stickers count as native, files already
            // present on disk count as OK, and everything else needs a download.
            if (DefaultFaceStickerHelper.isLocalSticker(fInfo.id)) {
                fInfo.archieveState = BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS;
            } else if (FaceStickerHelper.isStickerReady(fInfo, false)) {
                fInfo.archieveState = BaseResourcesInfo.RESOURCE_STATE_OK;
            } else {
                fInfo.archieveState = BaseResourcesInfo.RESOURCE_STATE_NEED_DOWNLOAD;
            }
            fInfo.hasVoice = model.hasVoice;
            fInfo.timeLimit = model.timeLimit;
            fInfo.has3DSticker = model.is3D != null && model.is3D.intValue() == 1;
            fInfo.hasDigFace = model.isDigFace != null && model.isDigFace.intValue() == 1;
            // A null wowType becomes 0.
            fInfo.wowType = model.wowType == null ? 0 : model.wowType;
            fInfo.displayNameMap = model.name;
            fInfo.externalLinkStatus = model.externalLinkStatus;
            fInfo.externalBtnColor = model.externalBtnColor;
            fInfo.externalTextColor = model.externalTextColor;
            fInfo.externalText = model.externalText;
            fInfo.externalLink = model.externalLink;
            fInfo.externalJumpWay = model.externalJumpWay;

            stickerInfoMap.put(fInfo.id, fInfo);
        }

        if (groups != null) {
            List<CameraStickerGroup> emptyGroups = new ArrayList<>();
            for (CameraStickerGroup group : groups) {
                if (group.StickerList == null) {
                    emptyGroups.add(group);
                    continue;
                }
                List<CameraStickerMember> emptyMembers = new ArrayList<>();
                for (CameraStickerMember sticker : group.StickerList) {
                    if (sticker != null && DefaultFaceStickerHelper.isLocalSticker(sticker.identifier)) {
                        emptyMembers.add(sticker);
                    } else if (sticker != null) {
                        FaceStickerInfo info = stickerInfoMap.get(Integer.toString(sticker.identifier));
                        if (info != null && info.has3DSticker) {
                            emptyMembers.add(sticker);
                        }
                    }
                }
                group.StickerList.removeAll(emptyMembers);
                emptyMembers.clear();
                if (group.StickerList.size() <= 0) {
                    emptyGroups.add(group);
                }
            }
            groups.removeAll(emptyGroups);
            emptyGroups.clear();
        }

        return groups;
    }

    /**
     * Builds one five-column grid page per group and replaces both adapters. Group "14" takes its
     * stickers from FreeCropFaceStickerManager, with an add item (id "500") placed first, and
     * group "1" gets the built-in default stickers appended. Afterwards it picks the first page
     * from CameraConfig or, in picker mode, from the preselection.
     */
    private void populateGroups(List<CameraStickerGroup> groups) {
        if (groups == null) {
            loadOfflineGroups();
            return;
        }
        List<View> pages = new ArrayList<>();
        stickerLists = new RecyclerView[groups.size()];
        stickerAdapters = new FaceStickerAdapter[groups.size()];
        gridLayoutManagers = new GridLayoutManager[groups.size()];
        int i = 0;
        for (CameraStickerGroup group : groups) {
            FaceStickerList faceInfos = new FaceStickerList();
            // Only a non-empty free-crop list fills the page; a null or empty list sets
            // wowListEmpty, and the page becomes the tip view further down.
            if ("14".equals(group.id)) {
                FreeCropFaceStickerManager stickerManager = FreeCropFaceStickerManager.getInstance();
                LinkedList<FaceStickerInfo> cropStickers = stickerManager.getResourceList();
                FaceStickerInfo addCropSticker = new FaceStickerInfo("500",
                        "clip", R.drawable.img_wowfilter_clip_added);
                if (cropStickers != null && cropStickers.size() > 0) {
                    faceInfos.addAll(cropStickers);
                    faceInfos.add(0, addCropSticker);
                } else {
                    // mark the empty sticker list
                    wowListEmpty = true;
                }
            } else if (group.StickerList == null) {
                continue;
            }

            if (group.StickerList != null) {
                for (CameraStickerMember member : group.StickerList) {
                    FaceStickerInfo sticker = stickerInfoMap.get(Integer.toString(member.identifier));
                    if (sticker == null) {
                        continue;
                    }
                    // 3D stickers are left out on devices that match the blacklist.
                    if (DefaultFaceStickerHelper.isDeviceMatchBlackList() && sticker.has3DSticker) {
                        continue;
                    }
                    faceInfos.add(sticker);
                }
            }

            if ("1".equals(group.id)) {
                faceInfos.addAll(defaultStickers());
            }

            stickerLists[i] = new RecyclerView(getContext());
            final GridLayoutManager manager = new GridLayoutManager(getContext(), 5);

            stickerAdapters[i] = new FaceStickerAdapter<>(context, faceInfos);

            final int position = i;
            // Footer items span all 5 columns and every other item spans 1. Example: six stickers
            // and a footer make row one a to e, row two f, and the footer its own row, because its
            // 5 spans do not fit after f.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int itemPosition) {
                    return stickerAdapters[position] != null && stickerAdapters[position].isFooter(itemPosition)
                            ? manager.getSpanCount() : 1;
                }
            });

            gridLayoutManagers[i] = manager;
            stickerLists[i].setLayoutManager(manager);
            setupListener(i);

            if ("14".equals(group.id) && wowListEmpty) {
                View clipTipView = LayoutInflater.from(context).inflate(R.layout.camera_free_crop_tip_layout, null);
                clipTipView.findViewById(R.id.wow_create_btn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStickerStore();
                    }
                });
                pages.add(clipTipView);
            } else {
                pages.add(new FaceViewPage(context, stickerLists[i],
                        stickerAdapters[i], pageStateListener));
            }
            i++;
        }

        groupAdapter = new GroupListAdapter(groups, context);
        groupList.setAdapter(groupAdapter);

        pagerAdapter = new FacePagerAdapter(pages, pageStateListener);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);

            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(pagerAdapter);

            // For these entry sources, a lastIndex of 0 opens group 1's page; otherwise, and for
            // every other source, jumpToLastIndex picks the page.
            if (enterFrom == 6 || enterFrom == 1 || enterFrom == 0 || enterFrom == 11
                    || enterFrom == 102 || enterFrom == 7) {
                if (CameraConfig.lastIndex == 0) {
                    viewPager.setCurrentItem(getGroupPosition(1));
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    jumpToLastIndex();
                }
            } else {
                jumpToLastIndex();
            }
        }

        // Picker mode preselects initialStickerId when given; with enterFrom 2 and no id, it
        // builds a selection from the first page if that page holds more than one item, taking
        // item 0 as the sticker unless tabId is "14".
        if (isPickerMode()) {
            if (TextUtils.isEmpty(initialStickerId) == false) {
                stickerSelection = new StickerSelection(initialStickerId);
            } else if (enterFrom == 2) {
                if (stickerAdapters[0] != null && stickerAdapters[0].getDataCount() > 1) {
                    stickerSelection = new StickerSelection();
                    stickerSelection.setIndex(1);
                    if ("14".equalsIgnoreCase(tabId) == false) {
                        if (stickerAdapters[0].getItem(0) instanceof FaceStickerInfo) {
                            stickerSelection.setSticker((FaceStickerInfo) stickerAdapters[0].getItem(0));
                        }
                    }
                }
            }
            viewPager.setCurrentItem(getPositionByTabId());

            // A ready preselection gets its state set (native for local or wow-clip stickers, OK
            // otherwise), is registered as downloaded and is selected unless
            // currentFaceStickerInfo was set; a sticker that is not ready is downloaded, and with
            // no network a dialog shows and group 1's page opens.
            if (stickerSelection != null && stickerSelection.sticker != null) {
                currentSticker = stickerSelection.sticker;
                if (FaceStickerHelper.isStickerReady(stickerSelection.sticker, true)) {
                    if (DefaultFaceStickerHelper.isLocalSticker(stickerSelection.sticker.id)) {
                        currentSticker.archieveState = BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS;
                    } else if (stickerSelection.sticker.isWowClip()) {
                        currentSticker.archieveState = BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS;
                    } else {
                        currentSticker.archieveState = BaseResourcesInfo.RESOURCE_STATE_OK;
                    }
                    FaceStickerManager.getInstance().addDownloaded(currentSticker);
                    if (currentFaceStickerInfo == null) {
                        selectSticker(stickerSelection.index, getPositionByTabId());
                    }
                } else {
                    if (NetworkUtils.isNetworkAvailable()) {
                        downloadSticker(stickerSelection.sticker, getPositionByTabId());
                    } else {
                        NetworkUtils.showNoNetworkDialog(context);
                        viewPager.setCurrentItem(getGroupPosition(1));
                        // Returning here skips applyStickerMaxIds, so the tab's newest sticker is
                        // not marked as seen.
                        return;
                    }
                }
            } else if (!TextUtils.isEmpty(tabId)) {
                // tabId is parsed here with no fallback, so a non-numeric value throws
                // NumberFormatException.
                viewPager.setCurrentItem(getGroupPosition(Integer.valueOf(tabId).intValue()));
            }

            applyStickerMaxIds(groups);
        }
    }

    /**
     * Example: lastIndex 42 with unselectedIndex below 0 finds sticker 42 on any page and selects
     * it; lastIndex 42 with unselectedIndex 7 only opens group 7's page; lastIndex 0 with
     * unselectedIndex 7 also opens group 7's page; anything else opens group 1's page.
     */
    private void jumpToLastIndex() {
        if (CameraConfig.lastIndex > 0) {
            if (CameraConfig.unselectedIndex < 0) {
                selectSticker(0, locateSticker(String.valueOf(CameraConfig.lastIndex)));
            } else {
                viewPager.setCurrentItem(getGroupPosition(CameraConfig.unselectedIndex));
            }
        } else if (CameraConfig.lastIndex == 0 && CameraConfig.unselectedIndex > 0) { // unselected Group
            viewPager.setCurrentItem(getGroupPosition(CameraConfig.unselectedIndex));
        } else {
            viewPager.setCurrentItem(getGroupPosition(1));
        }
    }

    /**
     * Records the newest sticker id of the tabId group as seen, only ever raising the stored
     * value. Example: stored 30 and group max 42 store 42; stored 50 stays 50.
     */
    private void applyStickerMaxIds(List<CameraStickerGroup> groups) {
        if (groups == null || groups.size() <= 0) {
            return;
        }

        if (TextUtils.isEmpty(tabId)) {
            return;
        }

        CameraStickerGroup curGroup = null;
        for (CameraStickerGroup group : groups) {
            if (tabId.equals(group.id)) {
                curGroup = group;
                break;
            }
        }

        if (curGroup == null) {
            return;
        }

        // tabId has matched a group id by now, and GroupListAdapter parses every group id as an
        // int.
        int groupId = Integer.valueOf(tabId);
        int stickerId = curGroup.getStickerMaxId();

        if (stickerId > AppPreferences.getInstance().getWowTabClickMaxId(groupId)) {
            AppPreferences.getInstance().setWowTabClickMaxId(groupId, stickerId);
        }
    }

    /**
     * Builds a two-page layout without the response: page 0 is group "14" with the free-crop
     * stickers, and page 1 is group "1" with the built-in defaults. It then selects
     * initialStickerId on page 1. All three arrays are sized by tabIds.
     */
    void loadOfflineGroups() {
        AppLog.verbose("refreshGroupListUINoNetwork");
        List<View> pages = new ArrayList<>();
        int tabCount = tabIds.length;
        stickerLists = new RecyclerView[tabCount];
        stickerAdapters = new FaceStickerAdapter[tabCount];
        gridLayoutManagers = new GridLayoutManager[tabCount];

        FaceStickerList faceInfos = new FaceStickerList();
        List<CameraStickerGroup> groups = new ArrayList<>();

        for (int i = 0; i < tabCount; ++i) {
            stickerLists[i] = new RecyclerView(getContext());
            final GridLayoutManager manager = new GridLayoutManager(getContext(), 5);
            final int position = i;
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int itemPosition) {
                    return stickerAdapters[position] != null && stickerAdapters[position].isFooter(itemPosition)
                            ? manager.getSpanCount() : 1;
                }
            });
            gridLayoutManagers[i] = manager;
            stickerLists[i].setLayoutManager(manager);
            if (i == 0) {
                FaceStickerList cropInfo = new FaceStickerList();
                CameraStickerGroup group = new CameraStickerGroup();
                group.id = "14";

                FreeCropFaceStickerManager stickerManager = FreeCropFaceStickerManager.getInstance();
                LinkedList<FaceStickerInfo> cropStickers = stickerManager.getResourceList();
                FaceStickerInfo addCropSticker = new FaceStickerInfo("500",
                        "clip", R.drawable.img_wowfilter_clip_added);
                // Unlike populateGroups, a list that is empty but not null still gets a grid
                // holding only the add item.
                if (cropStickers != null) {
                    cropInfo.addAll(cropStickers);
                    cropInfo.add(0, addCropSticker);
                } else {
                    // mark the empty sticker list
                    wowListEmpty = true;
                }

                stickerAdapters[i] = new FaceStickerAdapter<>(context, cropInfo);
                if (wowListEmpty) {
                    View clipTipView = LayoutInflater.from(context).inflate(R.layout.camera_free_crop_tip_layout, null);
                    clipTipView.findViewById(R.id.wow_create_btn).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openStickerStore();
                        }
                    });
                    pages.add(clipTipView);
                } else {
                    pages.add(new FaceViewPage(context, stickerLists[0], stickerAdapters[0], pageStateListener));
                }
                groups.add(group);
            } else if (i == 1) {
                CameraStickerGroup group = new CameraStickerGroup();
                group.id = "1";
                faceInfos.addAll(defaultStickers());
                stickerAdapters[i] = new FaceStickerAdapter<>(context, faceInfos);
                pages.add(new FaceViewPage(context, stickerLists[1], stickerAdapters[1], pageStateListener));

                List<CameraStickerMember> cameraStickerMembers = new ArrayList<>();
                // Gives group 1 a member list with identifiers 2 through 10 (nine members), so the
                // offline group carries a non-empty StickerList.
                for (int j = 2; j <= 10; j++) {
                    CameraStickerMember cameraStickerMember = new CameraStickerMember();
                    cameraStickerMember.identifier = j;
                    cameraStickerMembers.add(cameraStickerMember);
                }

                group.StickerList = cameraStickerMembers;
                groups.add(group);
            }
            setupListener(i);
        }

        groupAdapter = new GroupListAdapter(groups, context);
        groupList.setAdapter(groupAdapter);

        pagerAdapter = new FacePagerAdapter(pages, pageStateListener);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }

        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(pagerAdapter);

        // The lookup uses the tabId page, while the selection below always targets page 1; with no
        // match, currentSticker becomes null and selectSticker only switches to page 1.
        currentSticker = findStickerInfo(initialStickerId);

        showTabHint(tabId);
        viewPager.setCurrentItem(getPositionByTabId());
        selectSticker(findStickerPosition(initialStickerId), 1); //offline sticker group is id = 1
    }

    /**
     * Handles taps on one page's grid; position is the page index, captured for the callback. All
     * taps are ignored while no listener is set.
     */
    private void setupListener(final int position) {
        if (stickerAdapters[position] == null) {
            return;
        }
        stickerAdapters[position].setOnItemClickListener(new FaceStickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int cursor) {
                if (listener == null) {
                    return;
                }
                toggleTip(false);
                final FaceStickerInfo fInfo = (FaceStickerInfo) stickerAdapters[position].getItem(cursor);
                // The "500" add item opens the free-crop flow instead of selecting anything.
                if ("500".equals(fInfo.id)) {
                    openStickerStore();
                    return;
                }
                // A sticker with id "1" launches the sticker activity for tab 1, with a result
                // requested under code 4951 when the context is an Activity.
                if ("1".equals(fInfo.id)) {
                    Intent intent = new Intent(getContext(), ImageLibConfig.FileStorage.getStickerActivityClass());
                    intent.putExtra("tab", 1);
                    intent.putExtra("result", true);
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).startActivityForResult(intent, 4951);
                    } else {
                        getContext().startActivity(intent);
                    }
                    return;
                }
                // Non-numeric ids leave wowId at 0 for reporting.
                int wowId = 0;
                try {
                    wowId = Integer.parseInt(fInfo.id);
                } catch (NumberFormatException e) {

                }
                currentSticker = fInfo;
                clickedView = view;
                FaceStickerManager instance = FaceStickerManager.getInstance();
                LinkedList<FaceStickerInfo> hasCropFilters = instance.getResourceList();
                // When used free crop filter
                if (fInfo.hasFreeCrop) {
                    selectSticker(cursor, position);
                    CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                    cameraFragment.reportEvent((byte) 22, (byte) 3, 0, 999);
                } else {
                    if (!FaceStickerHelper.isStickerReady(fInfo, true)) {
                        if (fragment != null && fragment instanceof CameraPreviewFragment) {
                            CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                            cameraFragment.reportEvent((byte) 22,
                                    (byte) 4, 0, wowId);
                        }
                        if (!NetworkUtils.isNetworkAvailable()) {
                            NetworkUtils.showNoNetworkDialog(context);
                            return;
                        }
                        // Download now only when nothing is running and nothing is queued;
                        // otherwise queue the sticker once, keeping FIFO order with its page.
                        if (isDownloading == false && pendingStickers.size() == 0) {
                            downloadSticker(fInfo, position);
                        } else {
                            if (isPending(fInfo) == false) {
                                pendingStickers.offer(fInfo);
                                pendingPositions.offer(new Integer(position));
                            }
                        }
                        // The tapped cell is marked and switched to its progress bar even when the
                        // sticker was only queued.
                        stickerAdapters[position].toggleChecked(cursor);
                        setItemViewState(view);
                        return;
                    } else {
                        if (fragment != null && fragment instanceof CameraPreviewFragment) {
                            // Page 0 is left out of this report and of the findActByWowId lookup.
                            if (position != 0) {
                                instance.findActByWowId(fInfo.id);
                                CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                                cameraFragment.reportEvent((byte) 22,
                                        (byte) 3, 0, wowId);
                            }
                        }
                    }

                    // && binds tighter than ||, so the sticker is marked OK and registered when it
                    // still needs a download, or when it is not native and is missing from the
                    // manager's list (or that list is null). Example: a non-native sticker absent
                    // from a non-null list is registered before selection.
                    if (fInfo.archieveState == BaseResourcesInfo.RESOURCE_STATE_NEED_DOWNLOAD
                            || hasCropFilters == null && fInfo.archieveState != BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS
                            || hasCropFilters != null && !hasCropFilters.contains(fInfo) && fInfo.archieveState != BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS) {
                        fInfo.archieveState = BaseResourcesInfo.RESOURCE_STATE_OK;
                        FaceStickerManager.getInstance().addDownloaded(fInfo);
                    }
                    selectSticker(cursor, position);
                }
            }
        });
    }

    public void markResumed() {
        resumed = true;
    }


    /**
     * Shows a one-time tip popup for a positive numeric sticker whose config type, or style when
     * the type is empty, is "fool". It needs clickedView and fragment, and a non-numeric id
     * returns quietly.
     */
    public void chooseSticker(String stickerId) {
        if (clickedView != null && fragment != null) {
            int iStickerID;
            try {
                iStickerID = Integer.valueOf(stickerId);
            } catch (NumberFormatException numberFormatException) {
                return;
            }

            StickerConfig stickerConfig = FaceLayer.getStickerConfig(iStickerID);
            String styleType = "";
            if (stickerConfig != null) {
                styleType = TextUtils.isEmpty(stickerConfig.getType()) ? stickerConfig.getStyle() : stickerConfig.getType();
            }

            if (iStickerID > 0) {
                if ("fool".equals(styleType)) {
                    final int[] position = new int[2];
                    // The popup is centred on the tapped cell horizontally and placed at the
                    // camera fragment's bottom height.
                    position[0] = (int) clickedView.getX() + clickedView.getWidth() / 2;
                    position[1] = (int) ((CameraPreviewFragment) fragment).getBottomHeight();

                    // Fills shownStickerIds from preferences, so a sticker whose popup was built
                    // in an earlier session returns here.
                    getCurrentShownList();
                    if (shownStickerIds == null || shownStickerIds.contains(stickerId)) {
                        return;
                    }
                    Log.w("FaceListView", "chooseFaceSticker() bottom height = ["
                            + ((CameraPreviewFragment) fragment).getBottomHeight());
                    View tipPopupView =
                            LayoutInflater.from(getContext()).inflate(R.layout.beauty_filter_promote_layout, null);
                    ((TextView) tipPopupView.findViewById(R.id.filter_tip_description)).setText(R.string.play_with_friends);
                    // Recording the id right after building the popup means later taps on the same
                    // sticker never build another; toggleTip(false) on later taps dismisses this
                    // one.
                    tipPopup = new TipPopup(context).setContentView(tipPopupView).setMode(0)
                            .setOutsideTouchable(false).setFocusable(false)
                            .setFadeAnimation(300, 1.0f, 0.0f).setLocation(position).setShowDuration(5000L)
                            .create();
                    setCurrentShownList(stickerId);
                }
            }
        }
    }

    /**
     * Continues only for tab "14", when groupList exists and the clip promote guide preference is
     * false.
     */
    private void showTabHint(String tabId) {
        if (groupList == null) {
            return;
        }

        if (AppPreferences.getInstance().isShowClipPromoteGuideTip()) {
            return;
        }

        if ("14".equalsIgnoreCase(tabId) == false) {
            return;
        }

        groupList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragment == null || fragment.isAdded() == false) {
                    return;
                }

                final Activity activity = fragment.getActivity();
                if (activity != null && activity.isFinishing()) {
                    return;
                }
            }
        }, 100);
    }

    /**
     * Loads the stored ids once per view, splitting on ";". Example: "12;40" gives ["12", "40"];
     * an empty value gives an empty list.
     */
    private void getCurrentShownList() {
        if (shownStickerIds == null) {
            String current = AppPreferences.getInstance().getFoolsDayStickerToastShown();
            if (!TextUtils.isEmpty(current)) {
                String[] strings = current.split(";");
                for (String item : strings) {
                    if (shownStickerIds == null) {
                        shownStickerIds = new ArrayList<>();
                    }
                    shownStickerIds.add(item);
                }
            } else {
                shownStickerIds = new ArrayList<>();
            }
        }
    }

    /**
     * Appends the id and writes the whole list back joined with ";". Example: ["12"] plus "40"
     * stores "12;40".
     */
    private void setCurrentShownList(String id) {
        if (shownStickerIds == null) {
            shownStickerIds = new ArrayList<>();
        }
        shownStickerIds.add(id);
        String joined = "";

        for (String item : shownStickerIds) {
            if (TextUtils.isEmpty(joined)) {
                joined += item;
            } else {
                joined += ";" + item;
            }
        }
        if (!TextUtils.isEmpty(joined)) {
            AppPreferences.getInstance().setFoolsDayStickerToastShown(joined);
        }
    }

    /**
     * Picker mode means entry source 2 or a non-empty initial sticker id.
     */
    private boolean isPickerMode() {
        if (enterFrom == 2) {
            return true;
        }
        return TextUtils.isEmpty(initialStickerId) ==  false;
    }

    /**
     * The argument is a group id, not a page position; comparing an Integer with an int unboxes
     * it, so this is a numeric test against 14.
     */
    private void setSmallCameraIcon(int position) {
        if (fragment == null || fragment instanceof CameraPreviewFragment == false) {
            return;
        }
        if (Integer.valueOf("14") == position) { // cropList
            CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
            cameraFragment.setCameraIconVisibility(wowListEmpty ? GONE : VISIBLE);
        } else {
            CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
            cameraFragment.setCameraIconVisibility(VISIBLE);
        }
    }

    /**
     * Converts a page position to its group id, updates the seek bar and camera icon for that
     * group, then moves and rebinds the tab strip so the highlighted icon follows scrollPosition.
     */
    private void setPositionByScrollPos(int position) {
        int groupId = getGroupId(position);
        if (Integer.valueOf("14") == groupId) { // cropList
            setBigEyesSeekBarShowHide(false);
        } else {
            setBigEyesSeekBarShowHide(true);
        }
        setSmallCameraIcon(groupId);

        scrollPosition = position;
        groupList.smoothScrollToPosition(position);
        if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    private void setBigEyesSeekBarShowHide(boolean isShow) {
        if (fragment == null || fragment instanceof CameraPreviewFragment == false) {
            return;
        }
        CameraPreviewFragment cameraPreviewFragment = (CameraPreviewFragment) fragment;
        cameraPreviewFragment.setBigEyesSeekBarVisible(isShow);
    }

    /**
     * Shared by every FaceViewPage and by FacePagerAdapter; each method reports its drag event
     * once per view instance.
     */
    private ValueListener pageStateListener = new ValueListener() {
        @Override
        public void onGridScrollStateChanged(int state) {
            if (firstPageReported) {
                return;
            }
            if (state == ViewPager.SCROLL_STATE_DRAGGING && fragment != null && fragment instanceof CameraPreviewFragment) {
                firstPageReported = true;
                CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                cameraFragment.reportEvent((byte) 20);
            }
        }

        @Override
        public void onPagerScrollStateChanged(int state) {
            if (secondPageReported) {
                return;
            }
            if (state == ViewPager.SCROLL_STATE_DRAGGING && fragment != null && fragment instanceof CameraPreviewFragment) {
                secondPageReported = true;
                CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                cameraFragment.reportEvent((byte) 19);
            }
        }
    };

    /**
     * Face group list adapter
     */
    private class GroupListAdapter extends RecyclerView.Adapter {

        Context context;
        List<CameraStickerGroup> groups;

        public GroupListAdapter(List<CameraStickerGroup> groups, Context context) {
            this.groups = groups;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemView(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((GroupViewHolder) holder, position);
        }

        public GroupViewHolder createItemView(ViewGroup viewGroup, int i) {
            View item = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.slidingmenu_facelist_item, viewGroup, false);
            return new GroupViewHolder(item);
        }

        /**
         * Tags the item with its parsed group id (a non-numeric id throws NumberFormatException)
         * and shows the selected or deselected icon URL depending on whether position equals
         * scrollPosition.
         */
        public void bindItem(final GroupViewHolder holder, int position) {
            final CameraStickerGroup group = groups.get(position);
            String url = null;
            int groupID = Integer.parseInt(group.id);
            int stickerId = group.getStickerMaxId();
            holder.itemView.setTag(Integer.valueOf(groupID));
            if (scrollPosition == position) {
                url = group.iconSelect;
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                url = group.iconDeselect;
            }

            int redDotVisibility = group.needShowRedDot() ? View.VISIBLE : GONE;
            holder.redDot.setVisibility(redDotVisibility);

            // Built-in icons stand in only for positions 0 and 1 when the URL is empty or the
            // context is null; other positions keep whatever the recycled view held.
            if (TextUtils.isEmpty(url) || context == null) {

                final int[] resourceIds = {
                        R.drawable.ic_clip_on,
                        R.drawable.ic_clip_off,
                        R.drawable.icon_hot,
                        R.drawable.icon_hot_off
                };
                if (position == 0) { // crop
                    if (scrollPosition == position) {
                        holder.icon.setImageResource(resourceIds[0]);
                    } else {
                        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        holder.icon.setImageResource(resourceIds[1]);
                    }
                } else if (position == 1) {
                    if (scrollPosition == position) {
                        holder.icon.setImageResource(resourceIds[2]);
                    } else {
                        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        holder.icon.setImageResource(resourceIds[3]);
                    }
                }
            } else {
                try {
                    // Glide loads with the application context, and both exceptions and
                    // OutOfMemoryError are caught, so a failed icon load cannot crash binding.
                    Glide.with(TheApplication.getAppContext()).
                            asBitmap().load(url).
                            diskCacheStrategy(DiskCacheStrategy.DATA).
                            placeholder(R.drawable.img_wowfilter_place_holder).into(holder.icon);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getTag returns an Object holding an Integer, and the (int) cast unboxes it
                    // to the group id.
                    if (Integer.valueOf("14") == (int) holder.itemView.getTag()) {
                        setBigEyesSeekBarShowHide(false);
                        FreeCropFaceStickerManager instance = FreeCropFaceStickerManager.getInstance();
                        if (instance.getResourceList() == null) {
                            CameraPreviewFragment fragment = (CameraPreviewFragment) FaceListView.this.fragment;
                            fragment.reportEvent((byte) 33, (int) holder.itemView.getTag());
                        }
                    } else {
                        setBigEyesSeekBarShowHide(true);
                    }
                    setSmallCameraIcon((int) holder.itemView.getTag());
                    if (fragment != null && fragment instanceof CameraPreviewFragment) {
                        CameraPreviewFragment cameraFragment = (CameraPreviewFragment) fragment;
                        cameraFragment.reportEvent((byte) 17,
                                (int) holder.itemView.getTag(),
                                group.needShowRedDot() ? (byte) 1 : (byte) 2);
                    }
                    toggleTip(false);
                    viewPager.setCurrentItem(position);
                    // Marks the tab's newest sticker as read, in the same way as
                    // applyStickerMaxIds.
                    int hasReadStickerId = AppPreferences.getInstance().getWowTabClickMaxId(groupID);
                    if (stickerId > hasReadStickerId) {
                        AppPreferences.getInstance().setWowTabClickMaxId(groupID, stickerId);
                    }

                    pagerAdapter.notifyDataSetChanged();

                }
            });
        }

        @Override
        public int getItemCount() {
            return groups == null ? 0 : groups.size();
        }

        /**
         * Returns the parsed group id, clamping positions past the end to the last group and
         * giving 0 when there are no groups. Example: three groups and position 5 give the id of
         * the group at position 2.
         */
        @Override
        public long getItemId(int position) {
            if (groups == null || groups.size() == 0) {
                return 0;
            }
            int pos = position >= groups.size() ? groups.size() - 1 : position;
            return Integer.parseInt(groups.get(pos).id);
        }

        public class GroupViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public View redDot;

            public GroupViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.slidingmenu_faceimage_icon);
                redDot = itemView.findViewById(R.id.red_dot);
            }
        }
    }

    /**
     * Face viewpager adapter
     */
    class FacePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private List<View> pages;

        private ValueListener pageStateListener;

        public FacePagerAdapter(List<View> pages, ValueListener pageStateListener) {
            this.pages = pages;
            this.pageStateListener = pageStateListener;
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            setPositionByScrollPos(position);
            if (getGroupId(position) == Integer.valueOf("14")) {
                showTabHint("14");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            if (pageStateListener != null) {
                pageStateListener.onPagerScrollStateChanged(i);
            }
        }
    }

    /**
     * The content holder for user's selection
     */
    class StickerSelection {
        private int index;
        private FaceStickerInfo sticker;

        public void setIndex(int index) {
            this.index = index;
        }

        public void setSticker(FaceStickerInfo sticker) {
            this.sticker = sticker;
        }

        public StickerSelection() {
        }

        public StickerSelection(String stickerId) {
            if (TextUtils.isEmpty(stickerId)) {
                return;
            }
            this.index = findStickerPosition(stickerId);
            this.sticker = findStickerInfo(stickerId);
        }
    }

    public interface OnStickerSelectedListener {
        void onStickerSelected(FaceStickerInfo fInfo);
    }

    /**
     * Each LOCAL_DEFAULT_STICKERS row is read as {String id, String name, Integer icon resource};
     * a row typed otherwise throws ClassCastException.
     */
    public static ArrayList<FaceStickerInfo> defaultStickers() {
        ArrayList<FaceStickerInfo> defaultStickers = new ArrayList<>(DefaultFaceStickerHelper.LOCAL_DEFAULT_STICKERS.length);
        for (int i = 0; i < DefaultFaceStickerHelper.LOCAL_DEFAULT_STICKERS.length; ++i) {
            String stickerId = (String) (DefaultFaceStickerHelper.LOCAL_DEFAULT_STICKERS[i][0]);
            String stickerName = (String) (DefaultFaceStickerHelper.LOCAL_DEFAULT_STICKERS[i][1]);
            int stickerIcon = (Integer) (DefaultFaceStickerHelper.LOCAL_DEFAULT_STICKERS[i][2]);
            defaultStickers.add(new FaceStickerInfo(stickerId, stickerName, stickerIcon));
        }

        return defaultStickers;
    }

    /**
     * Reports whether any free-crop stickers exist, then either warns that 50 is the limit or
     * opens the free-crop flow with currentSticker and finishes the host activity.
     */
    private void openStickerStore() {
        if (fragment == null) {
            return;
        }

        LinkedList<FaceStickerInfo> cropList = FreeCropFaceStickerManager.getInstance().getResourceList();
        FaceStickerInfo stickerInfo = this.currentSticker;
        if (cropList != null && !cropList.isEmpty()) {
            ((CameraPreviewFragment) fragment).reportEvent((byte) 32, Integer.valueOf("14").intValue());
        } else {
            ((CameraPreviewFragment) fragment).reportEvent((byte) 31, Integer.valueOf("14").intValue());
        }

        if (getContext() != null) {
            if (cropList != null && cropList.size() >= 50) {
                Toast.makeText(getContext(), context.getResources().getText(R.string.cannot_add_more_than_50)
                        , Toast.LENGTH_LONG).show();
            } else {
                ImageLibConfig.FileStorage.openFreeCrop(getContext(), stickerInfo);
                if (fragment.getActivity() != null){
                    fragment.getActivity().finish();
                }
            }
        }
    }
}
