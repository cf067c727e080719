/*
 * Every tool opener runs through the six-argument openPicker. It resets the ImageContainer
 * singleton, writes the slot limit, multi-select and home content into it, sets the global
 * AppConfig.mode, and only then starts the picker. Openers that add a layout, layout list or video
 * flag write it after openPicker returns, so the reset inside runs first. Every launch raises
 * inTransition and onResume clears it; isBusy also counts a finishing or destroyed activity. The
 * camera is a tagged fragment guarded by a permission round trip, and one MediaPlayer plays banner
 * music until the next track or onDestroy.
 */
package com.bravonex.app;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.gdpr.AbstractGdprTermsUpdateDialog;
import com.bravonex.app.gdpr.GdprDialogFactory;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.newhome.NewHomeFragment;
import com.bravonex.app.newhome.model.HomeFeedRepository;
import com.bravonex.app.newhome.model.NewMainPageContent;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.release.Preference;
import com.bravonex.app.release.draft.DraftActivity;
import com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.SimpleWebViewActivity;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.cloudlib.sns.main.MainBaseFragment;
import com.bravonex.cloudlib.sns.main.MainPagerAdapter;
import com.bravonex.cloudlib.sns.main.MainViewPager;
import com.bravonex.imagelib.camera.CameraPreviewFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The home screen: a pager of main pages (the home feed first), the camera over it, and the entry
 * points to every tool. Each opener sets the editor mode and the picker's limits, then starts the
 * picker, which hands the picked media to the editor.
 */
public class MainPage extends ParentActivity {
    public static final int TAB_HOME = 0;
    /**
     * This is not a pager index: showTab sends it to openCamera instead.
     */
    public static final int TAB_CAMERA = 5;
    /**
     * These are the values openPicker writes into AppConfig.mode. launchGridTemplate writes
     * AppConfig.ENTRANCE_TEMPLATE instead of one of them.
     */
    static final int MODE_GRID = 0, MODE_FREE = 1, MODE_SCRAPBOOK = 4, MODE_SINGLE = 5, MODE_SLIDESHOW = 6, MODE_VIDEO_GRID = 20;
    /**
     * The same tag is used to add the camera fragment and to find it, which lets openCamera refuse
     * to add a second one.
     */
    private static final String CAMERA_TAG = "CameraPreviewFragment";

    private MainViewPager viewPager;
    private boolean inTransition;
    private MediaPlayer bgmPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);
        viewPager = findViewById(R.id.main_view_pager);
        // Only the home feed is paged, so the adapter count is 1. That makes 0 the only pager
        // index showTab accepts.
        List<MainBaseFragment> pages = new ArrayList<>();
        pages.add(new NewHomeFragment());
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), pages));
        // The home cards show the premium state once the purchases are read.
        PurchaseStatusLiveData.getInstance().refreshPurchase("main page");
        // Later starts are a returning user's: SplashActivity and GridPlusReportDataReceiver read this.
        getSharedPreferences("MainPage", MODE_PRIVATE).edit().putInt("Main_Version", DialogUtils.getVersionCode()).apply();
        // A user who has not passed GDPR gets the terms; accepting them restarts the app at SplashActivity.
        if (!GdprCheckUtils.isDataCollectionAllowed()) {
            AbstractGdprTermsUpdateDialog terms = GdprDialogFactory.Companion.create(this);
            terms.show(this, terms);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is cleared on every return to this screen, so openers work again after a launched
        // page closes or after the picker is backed out of.
        inTransition = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here stops any banner music still playing. Nulling the field keeps later code
        // from releasing the same player again.
        if (bgmPlayer != null) bgmPlayer.release();
        bgmPlayer = null;
    }

    /** True between a tool being opened and this screen coming back, so a second tap is ignored. */
    public boolean isInTransition() {
        return inTransition;
    }

    public boolean isBusy() {
        return inTransition || isClosing();
    }

    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    private void openPicker(int mode, int imageCount, ImageSelectorBase.SelectionMode selection, boolean withLayout,
                            NewMainPageContent content) {
        openPicker(mode, imageCount, selection, withLayout, content, null);
    }

    private void openPicker(int mode, int imageCount, ImageSelectorBase.SelectionMode selection, boolean withLayout,
                            NewMainPageContent content, Bundle extras) {
        // The container is one shared instance. reset runs before this session's values are
        // written; callers add their own extra fields only after this method returns.
        ImageContainer container = ImageContainer.getInstance();
        container.reset();
        container.setImageCount(imageCount);
        // More than one slot means multi-select. For example, openEditor passes 1 and gets single
        // select, while the grid passes 9.
        container.setMultiSelect(imageCount > 1);
        container.setNewMainPageContent(content);
        // The mode is a global, so the latest opener sets it. It is written before startActivity,
        // so it is in place when the next screen starts.
        AppConfig.mode = mode;
        // Only the grid openers (openGrid in both forms and openHeartGrids) pass withLayout true
        // and get the picker that shows layouts.
        Intent intent = new Intent(this, withLayout ? ImageSelectorWithLayout.class : ImageSelector.class);
        intent.putExtra("item_selection_mode", selection);
        // The extras are added after item_selection_mode, so an extras bundle with that same key
        // would replace it.
        if (extras != null) intent.putExtras(extras);
        // The flag is raised just before the launch and cleared only in onResume.
        inTransition = true;
        startActivity(intent);
    }

    public void openGrid() {
        openPicker(MODE_GRID, 9, ImageSelectorBase.SelectionMode.SELECT_FOR_ALL_ITEMS, true, null);
    }

    /** Opens the picker with the layout chosen on the home card; the editor starts on it. */
    public void openGrid(GridItemInfo info, NewMainPageContent content) {
        // A layout with a positive count sets the slot limit, e.g. a 4-photo layout allows 4. A
        // null info or a count of 0 falls back to 9.
        openPicker(MODE_GRID, info != null && info.getLayoutCount() > 0 ? info.getLayoutCount() : 9,
                ImageSelectorBase.SelectionMode.SELECT_FOR_ALL_ITEMS, true, content);
        // This is set after openPicker, so the reset inside openPicker has already run.
        ImageContainer.getInstance().setSelectedLayout(info);
    }

    /** A home template: the editor downloads it and fills it with as many photos as it holds. */
    public void launchGridTemplate(GridTemplateLaunchInfo info, NewMainPageContent content) {
        Bundle extras = new Bundle();
        extras.putParcelable("extra_grid_template", info);
        // The slots equal the template's image count. A template that supports video allows photos
        // and clips; any other allows photos only. The picker without layouts is used.
        openPicker(AppConfig.ENTRANCE_TEMPLATE, info.getImageCount(), info.getSupportVideo()
                ? ImageSelectorBase.SelectionMode.SELECT_FOR_ALL_ITEMS : ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS,
                false, content, extras);
    }

    public void openGridMaker() {
        openGrid();
    }

    public void openMainFeature() {
        openGrid();
    }

    /** The heart layouts by photo count: the editor picks the one matching the photos picked. */
    public void openHeartGrids(HashMap<Integer, ArrayList<GridItemInfo>> layouts, NewMainPageContent content) {
        openPicker(MODE_GRID, 9, ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS, true, content);
        // Null entries are removed in place from every list, so the caller's lists change too. For
        // example, [a, null, b] becomes [a, b]. A list left empty stays in the map.
        for (ArrayList<GridItemInfo> list : layouts.values()) list.removeAll(Collections.singleton(null));
        ImageContainer.getInstance().setPreviewLayoutList(layouts);
    }

    public void openEditor() {
        openPicker(MODE_SINGLE, 1, ImageSelectorBase.SelectionMode.SELECT_FOR_ALL_ITEMS, false, null);
        // This flag is set after openPicker's reset. AppCloudConfig.isChooseVideoOnSingleEdit
        // reads it back for the cloud library.
        ImageContainer.getInstance().setChooseVideoOnSingleEdit(true);
    }

    public void openScrapbook(NewMainPageContent content) {
        openPicker(MODE_SCRAPBOOK, 9, ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS, false, content);
    }

    public void openScrapBook() {
        openScrapbook(null);
    }

    /** The slideshow: a photo video of the picked photos (editor mode 6). */
    public void openSlideshow() {
        openPicker(MODE_SLIDESHOW, 9, ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS, false, null);
    }

    /** The film strip is a video grid of the picked photos and clips. */
    public void openFilmStrip() {
        openPicker(MODE_VIDEO_GRID, 9, ImageSelectorBase.SelectionMode.SELECT_FOR_ALL_ITEMS, false, null);
    }

    /** The free collage, with the other tools in its panels. */
    public void openMoreTools(NewMainPageContent content) {
        openPicker(MODE_FREE, 9, ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS, false, content);
    }

    public void openDrafts() {
        // Drafts skip the picker, so neither the container nor AppConfig.mode is touched, but the
        // transition flag is still raised.
        inTransition = true;
        startActivity(new Intent(this, DraftActivity.class));
    }

    public void openDraft() {
        openDrafts();
    }

    public void openOthers(NewMainPageContent content) {
        openMoreTools(content);
    }

    public void openSettings(boolean fromBanner) {
        inTransition = true;
        startActivity(new Intent(this, Preference.class).putExtra("from_banner", fromBanner));
    }

    public void showTab(int tab) {
        // The camera id is checked first. Any other id must be a valid pager index; with one page,
        // an id such as 3 is ignored without effect.
        if (tab == TAB_CAMERA) {
            openCamera(0);
        } else if (viewPager.getAdapter() != null && tab >= 0 && tab < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(tab);
        }
    }

    /** CameraAndStoragePermissionActivity's request; its result 10 (all granted) opens the camera from cameraSource. */
    private static final int REQUEST_CAMERA_PERMISSION = 20481;
    /**
     * This keeps the requested source across the permission round trip. openCamera writes it and
     * onActivityResult reads it back.
     */
    private int cameraSource;

    /**
     * Shows the camera over the pager; source is what the camera reports as where it was opened from.
     * Without the camera or storage permission the permission page asks for them first.
     */
    public void openCamera(int source) {
        // The method returns early when checkStateLoss reports true or a fragment tagged
        // CAMERA_TAG already exists, so repeated calls add at most one camera.
        if (checkStateLoss() || getSupportFragmentManager().findFragmentByTag(CAMERA_TAG) != null) return;
        // Missing either permission is enough to go through the permission page; nothing is shown
        // until it returns.
        if (!com.bravonex.baselib.permission.PermissionUtils.hasCameraPermission(this)
                || !com.bravonex.baselib.permission.PermissionUtils.hasStoragePermission(this)) {
            cameraSource = source;
            com.bravonex.baselib.permission.CameraAndStoragePermissionActivity.startForResult(this, REQUEST_CAMERA_PERMISSION);
            return;
        }
        Fragment camera = new CameraPreviewFragment();
        Bundle args = new Bundle();
        // The source is narrowed to a byte. The 8 and 9 used here fit, but values outside
        // -128..127 wrap around, e.g. 200 becomes -56.
        args.putByte("bundle_source", (byte) source);
        camera.setArguments(args);
        // The fragment is added over the pager's container and put on the back stack under the
        // same tag, so Back removes the camera and shows the pager again.
        getSupportFragmentManager().beginTransaction().add(R.id.main_camera_container, camera, CAMERA_TAG)
                .addToBackStack(CAMERA_TAG).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves the camera closed and cameraSource unchanged.
        if (requestCode == REQUEST_CAMERA_PERMISSION && resultCode == 10) openCamera(cameraSource);
    }

    public void openCamera() {
        openCamera(8);
    }

    public void openCameraPicture() {
        openCamera(9);
    }

    public void navigateToTab(boolean smooth) {
        // This always moves to page 0. smooth chooses whether the move is animated.
        viewPager.setCurrentItem(TAB_HOME, smooth);
    }

    public void navigateToTabWithId(int tabId, int source) {
        showTab(tabId);
    }

    public void navigateToBuzzTab(boolean smooth) {
        navigateToTab(smooth);
    }

    public void launchBuzzMain(int tab) {
        showTab(tab);
    }

    public void loadTimelineData() {
        HomeFeedRepository.INSTANCE.refresh();
    }

    /** Plays the banner's background music, replacing any playing. */
    public void playBgm(String url) {
        if (TextUtils.isEmpty(url)) return;
        // Any earlier player is released first, so at most one player exists at a time. A null or
        // empty url returns before this line and leaves the current music playing.
        if (bgmPlayer != null) bgmPlayer.release();
        bgmPlayer = new MediaPlayer();
        try {
            bgmPlayer.setDataSource(url);
            // prepareAsync returns at once. The listener starts playback when preparation
            // finishes, so the main thread does not wait for the stream.
            bgmPlayer.setOnPreparedListener(MediaPlayer::start);
            bgmPlayer.prepareAsync();
        } catch (Exception e) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /** A store feature by its id: 4 opens the item named by content, the others the store tab of that id. */
    public void openFeature(int featureId, String content) {
        // Id 4 maps to store tab 0 with content as the jump id. Any other id is used as the tab
        // itself, e.g. openFeature(2, x) opens tab 2.
        new StoreActivity.StoreIntentBuilder(this).setTab(featureId == 4 ? 0 : featureId).setEntryType(4)
                .setStartFromMain(true).setJumpId(content).launch();
    }

    public void showHotSticker(int stickerId) {
        // This is the same launch as openFeature(4, id): tab 0, with the sticker id turned into a
        // string jump id.
        new StoreActivity.StoreIntentBuilder(this).setTab(0).setEntryType(4).setStartFromMain(true)
                .setJumpId(String.valueOf(stickerId)).launch();
    }

    public void openPremiumMarket(byte source, String jumpId, String tab) {
        int storeTab;
        try {
            // A tab that is not a number, including null, becomes -1; for example "2" gives tab 2
            // and "stickers" gives -1.
            storeTab = Integer.parseInt(tab);
        } catch (NumberFormatException e) {
            storeTab = -1;
        }
        new StoreActivity.StoreIntentBuilder(this).setTab(storeTab).setEntryType(4).setStartFromMain(true)
                .setJumpId(jumpId).setPremiumSource(source).launch();
    }

    /** Home dialogs by type: 3 is the premium offer. */
    public void showHomeDialog(int type, int source) {
        // Any type other than 3 does nothing.
        if (type == 3) showPremiumDialog((byte) 30, (byte) 99, "");
    }

    public void openWebPage(String url) {
        SimpleWebViewActivity.start(this, url, null);
    }
}
