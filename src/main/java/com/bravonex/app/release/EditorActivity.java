/*
 * Hosts the collage editor. onCreate takes the photos from ImageContainer or from a draft's JSON,
 * gives each photo a cell, and picks the canvas controller by AppConfig.mode: FreeGridCanvas for
 * modes 1 and 4, ActivityCleaner for the slideshow, and GridCanvas otherwise. Tool buttons open
 * panels through showFragment, which records the open panel in currentFragment so that dismiss and
 * Back can close it. Tasks report through the main-looper handler, and onEditorMessage offers each
 * message to the save handlers first. While a save runs, isProcessing and isBusy make items and
 * panels refuse input.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.draft.Draft;
import com.bravonex.app.release.gridtemplate.model.GridTemplate;
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The collage editor: lays the picked photos (ImageContainer's images) into the grid cells,
 * shows the collage and saves it through the save dialog.
 */
public class EditorActivity extends ParentActivity implements EditorCallback, VideoAdController,
        com.bravonex.app.watermark.ui.FragmentWatermark.Callback, ItemPickListener {
    /**
     * An OK result for this request code carries a "path" extra, which onActivityResult passes to
     * the open save dialog.
     */
    public static final int REQUEST_SAVE_PATH = 52225;
    /** A cell failed to draw: arg1 201 out of memory, 202 any other error. */
    public static final int MSG_DRAW_ERROR = 14;
    /** AppConfig.mode of a single-photo edit. */
    static final int MODE_SINGLE = 5;
    /**
     * onActivityResult and onSaveErrorConfirmed find the photo save dialog by this tag.
     */
    private static final String SAVE_DIALOG_TAG = "NewPhotoSaveDialog";

    /**
     * Bound to the main looper, so onEditorMessage runs on the UI thread whichever thread a task
     * posts from.
     */
    public final PhotoHandler handler = new PhotoHandler(Looper.getMainLooper(), this::onEditorMessage);
    /** True while the collage is being rendered; panels ignore taps meanwhile. */
    public boolean isProcessing;
    /** True while a job of the editor runs (render, save); panels ignore taps meanwhile. */
    public boolean isBusy;
    /** Locks the editing panels (set while a trial layout or a save blocks edits). */
    public boolean editLocked;
    /** The panel fragment shown last through showFragment. */
    public Fragment currentFragment;
    /** Premium resources shown in this edit, by resource id, and whether each was applied. */
    private final HashMap<String, Boolean> shownPremiumResources = new HashMap<>();
    /** The collage view; null until the layout is set. */
    public View editorView;
    public boolean customRatioDialogShowing;
    /** Width of the saved collage chosen in the custom ratio dialog; 0 keeps the default edge. */
    private int customWidth;
    /** The edited photos, in cell order. */
    public EditImage[] selectedImages;
    /** The collage's canvas controller (FreeGridCanvas in free mode, ActivityCleaner in the slideshow, GridCanvas for the grid), made in onCreate. */
    public BackgroundEditor currentEditor;
    /** What the edit was opened from: the draft when DraftActivity opened it, else null. */
    public EditorLaunchParams launchParams;
    /** Set once the device's fit sizes for saving are known. */
    public boolean sizeChecked;
    /**
     * The item layer for stickers, text and watermarks. It is built once in onCreate and handed to
     * every canvas controller made afterwards.
     */
    private PhotoView photoView;
    /**
     * Built once in onCreate, like the item layer, so its strokes outlive a change of canvas
     * controller.
     */
    private DoodleView doodleView;

    /** Where an edit comes from: the saved project DraftActivity hands over, and its JSON. */
    public static class EditorLaunchParams {
        public Draft draft;
        /** Names the draft in the restore-error dialog, as DraftActivity's own dialog does. */
        public String sourceTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A "draft" extra means a saved project is reopened; its photos replace whatever
        // ImageContainer held.
        String draftJson = getIntent().getStringExtra("draft");
        if (draftJson != null) {
            launchParams = new EditorLaunchParams();
            launchParams.draft = Draft.Companion.fromJson(draftJson);
            // sourceTag keeps the raw JSON string itself.
            launchParams.sourceTag = draftJson;
            ImageContainer.getInstance().setImages(launchParams.draft.getImages());
            // The draft reopens in the editor mode it was saved from.
            AppConfig.mode = launchParams.draft.getResMode();
        }
        // resMode follows mode whether or not a draft has just set it.
        AppConfig.resMode = AppConfig.mode;
        selectedImages = ImageContainer.getInstance().getImages();
        // With no photos there is nothing to lay out, so the screen closes before any view is
        // built. The return is needed because finish does not stop onCreate.
        if (selectedImages == null || selectedImages.length == 0) {
            finish();
            return;
        }
        // Cells are assigned before any controller reads the images' layout items.
        assignCells(selectedImages);
        setContentView(R.layout.editor_main);
        editorView = findViewById(R.id.canvas_layout);
        // A panel opens over the canvas's lower part: the collage is then fitted above it.
        editorView.getViewTreeObserver().addOnGlobalLayoutListener(this::fitCanvasAbovePanels);
        // Stickers, text and watermarks sit on the item canvas, doodles on their own layer, both
        // over the collage (the canvas hosts them); the render draws them into the saved picture.
        photoView = new PhotoView(this);
        // Each new layout of the canvas moves the item layer to its new views: it keeps its items' bitmaps then.
        photoView.setClearOnDeatch(false);
        // A stroke (an undo, redo or clear too) redraws the layer and refreshes the doodle panel's Undo and Redo.
        doodleView = new DoodleView(this, v -> {
            v.invalidate();
            Fragment doodlePanel = findFragment("FragmentDoodleTop");
            if (doodlePanel instanceof FragmentDoodleTop) ((FragmentDoodleTop) doodlePanel).updateButtons(!v.redoDoodleList.isEmpty(), !v.doodleList.isEmpty());
        });
        if (isFreeMode()) {
            // A new free collage starts on its own free layout, not the last collage's.
            if (launchParams == null && savedInstanceState == null) ImageContainer.getInstance().setLayoutPackageIndex(null);
            createFreeCanvas();
        } else if (AppConfig.mode == MODE_SLIDESHOW) {
            currentEditor = new ActivityCleaner(this, selectedImages);
            // The slideshow attaches its cell listeners at once. MSG_CANVAS_READY attaches them
            // again for whichever controller is current.
            currentEditor.attachListeners(findViewById(R.id.canvas_layout), cellTouchListener, this::onCellTapped);
            showFragment(R.id.fragment_popup, new FragmentEditVideo(), "fragmentEditVideo");
        } else {
            // The layout tapped on the home layout card (MainPage.openGrid) is the one the grid starts on;
            // without one a new collage starts on the default layout of its photo count, not the last collage's.
            com.bravonex.app.grids.GridItemInfo homeLayout = ImageContainer.getInstance().getSelectedLayout();
            if (launchParams == null && savedInstanceState == null) ImageContainer.getInstance().setLayoutPackageIndex(homeLayout != null ? homeLayout.getId() : null);
            // The home layout is cleared after it is read, so a later editor does not start on it
            // again.
            ImageContainer.getInstance().setSelectedLayout(null);
            // Here the grid controller gets the item and doodle layers and the draft, as the free
            // controller does in createFreeCanvas.
            currentEditor = new GridCanvas(this, selectedImages, handler, photoView, doodleView, launchParams);
        }
        findViewById(R.id.editor_save).setOnClickListener(v -> showSaveDialog());
        // The panels' row: each opens its panel over the collage.
        findViewById(R.id.editor_tools).setVisibility(View.VISIBLE);
        findViewById(R.id.editor_blur).setOnClickListener(v -> showFragment(R.id.fragment_popup, new FragmentBlur(), "FragmentBlur"));
        findViewById(R.id.editor_ratio).setOnClickListener(v -> showFragment(R.id.fragment_popup, new NewFragmentProportion(), "NewFragmentProportion"));
        // Set in every mode, so a previous video-grid flag does not carry over into another mode.
        ImageContainer.getInstance().setVideoGridMode(AppConfig.mode == MODE_VIDEO_GRID);
        if (AppConfig.mode == MODE_VIDEO_GRID || AppConfig.mode == MODE_SLIDESHOW) {
            // The video grid's and the slideshow's music: a track is picked first, then its panel sets where it starts or removes it.
            findViewById(R.id.editor_music).setVisibility(View.VISIBLE);
            findViewById(R.id.editor_music).setOnClickListener(v -> showMusicPanel());
        }
        findViewById(R.id.editor_background).setOnClickListener(v -> showFragment(R.id.fragment_popup, newBackgroundPanel(), FragmentBgList.TAG));
        findViewById(R.id.editor_filter).setOnClickListener(v -> showFragment(R.id.fragment_popup, new FragmentPhotoFilter(), "FragmentPhotoFilter"));
        // The Text tool adds a new text: the selected one is let go (its EDIT handle edits it).
        findViewById(R.id.editor_text).setOnClickListener(v -> {
            updateEditState(false, false);
            showTextPanel(true, true, 2, null, "", "");
        });
        findViewById(R.id.editor_add_photo).setOnClickListener(v -> showAddImagePanel());
        findViewById(R.id.editor_layout).setOnClickListener(v -> showFragment(R.id.fragment_popup, new FragmentLayout(), "FragmentLayout"));
        // The layout panel's Cancel and the More list's rows ask for a layout (FragmentLayout, FragmentMoreLayout): the cells are laid out in it.
        ViewModelProviders.of(this).get(com.bravonex.app.release.layoutstate.LayoutEventViewModel.class).getLoadEvents().observe(this, event -> {
            if (event instanceof com.bravonex.app.release.layoutstate.event.LayoutEvent.LoadLocalLayout) {
                // The controller switches to the event's layout id, and then the collage is laid
                // out again.
                currentEditor.applyLayoutPackage(((com.bravonex.app.release.layoutstate.event.LayoutEvent.LoadLocalLayout) event).getLayoutId(), false);
                onGridLayoutChanged();
            }
        });
        findViewById(R.id.editor_sticker).setOnClickListener(v -> showFragment(R.id.fragment_popup, new StickerViewFragment(), "StickerView"));
        findViewById(R.id.editor_watermark).setOnClickListener(v -> showFragment(R.id.fragment_popup, new com.bravonex.app.watermark.ui.FragmentWatermark(), "FragmentWatermark"));
        findViewById(R.id.editor_border_meme).setOnClickListener(v -> showFragment(R.id.fragment_popup, new FragmentBorderMeme(), "FragmentBorderMeme"));
        // The doodle panel: strokes drawn on the doodle layer, its undo, redo and clear.
        findViewById(R.id.editor_doodle).setOnClickListener(v -> {
            FragmentDoodleTop doodlePanel = new FragmentDoodleTop();
            doodlePanel.bindDoodleView(doodleView);
            // Drawing is switched on before the panel shows, so the first touch on the layer
            // already draws.
            doodleView.setCanEdit(true);
            showFragment(R.id.fragment_popup, doodlePanel, "FragmentDoodleTop");
        });
        // The video grid is left out even though its controller is also a GridCanvas.
        if (currentEditor instanceof GridCanvas && AppConfig.mode != MODE_VIDEO_GRID) {
            // A grid collage (a single photo too) gets the effects list (swap, move/zoom/rotate, sketch).
            View effects = findViewById(R.id.editor_effects);
            effects.setVisibility(View.VISIBLE);
            effects.setOnClickListener(v -> {
                effectsOpened = true;
                startActivity(new Intent(this, EffectsList.class));
            });
        }
        // A draft's doodles come back with it; applyDraft draws the collage too.
        if (launchParams != null) {
            // applyDraft ends in showPreview, so exactly one of the two branches lays out the
            // collage.
            applyDraft(launchParams);
        } else {
            showPreview();
        }
    }

    /** Set while the effects (EffectsList, ImageEditor) change the photos: the collage is drawn again on return. */
    private boolean effectsOpened;

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only on a return to a stopped activity. The flag is cleared first, so
        // each return from the effects redraws once.
        if (effectsOpened) {
            effectsOpened = false;
            refreshGrid();
        }
    }

    /** Photos without a cell get the generated layout for their count. */
    private static void assignCells(EditImage[] images) {
        // As many cells are cut as there are images. A photo that already has a cell keeps it, so
        // a draft's layout survives. Null entries and indexes beyond the cut cells are skipped.
        List<GridShape> cells = GridCanvas.cutCells(images.length);
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && images[i].getLayoutItem() == null && i < cells.size()) {
                images[i].setLayoutItem(cells.get(i));
            }
        }
    }

    /** The cells the canvas holds (PhotoView's grid list: the draft keeps them, the cell edges drag them). */
    @Override
    public List<GridImage> getItems() {
        // Returns the controller's own list, so a change made through it changes the canvas.
        return currentEditor.layerItems;
    }

    /** A cell edge was dragged (SnapHandle): the cells are laid out anew. */
    @Override
    public void onItemPicked(Integer index) {
        // The index is not used; the whole grid is laid out again.
        refreshGrid();
    }

    /** Lays the collage out anew on its canvas; the canvas is shown once its bitmaps are loaded (MSG_CANVAS_READY). */
    private void showPreview() {
        // Every redraw entry point below ends here, so a redraw always lays out the whole collage,
        // never a single cell.
        currentEditor.onRefresh();
    }

    private void showSaveDialog() {
        // The slideshow never reaches the photo save dialog.
        if (AppConfig.mode == MODE_SLIDESHOW) {
            // The slideshow saves a video: its own dialog picks the quality, unless the user turned it off.
            if (com.bravonex.baselib.prefs.AppPreferences.getInstance().isShowSlideshowSaveDialog()) {
                new com.bravonex.app.slideshow.SlideShowSaveDialog().show(getSupportFragmentManager(), "SlideShowSaveDialog");
            } else {
                // false keeps the editor open after the save.
                saveSlideshow(false);
            }
            return;
        }
        NewPhotoSaveDialog dialog = new NewPhotoSaveDialog();
        // A paid user may save the HD sizes (1660P, 2048P) and pick the format.
        boolean paid = com.bravonex.app.iab.IabUtils.isPremiumUser();
        dialog.setOptions(paid, paid);
        dialog.show(getSupportFragmentManager(), SAVE_DIALOG_TAG);
    }

    /** The save dialog's save button: the collage task renders the canvas into the save folder off the main thread. */
    public void onSaveClicked(boolean exit) {
        // Both flags go up before the task starts, so the item layer and panels refuse input for
        // the whole save. onSaveMessage, onVideoGridMessage or onSaveErrorConfirmed lowers them.
        isProcessing = isBusy = true;
        exitOnSaved = exit;
        // GIF stickers make the photo's save a video too: the video grid's task lays them over the picture.
        saveTask = AppConfig.mode == MODE_VIDEO_GRID || photoView.hasGifContent()
                ? new VideoGridGenerator(this, selectedImages, handler, photoView, currentEditor, doodleView, AppConfig.mode == MODE_VIDEO_GRID)
                : new CollageRenderTask(this, selectedImages, handler, photoView, currentEditor, doodleView);
        // The task fits the height to the limit when the collage is wider than tall (scale > 1): the custom width is then its width by the height it means.
        float scale = ImageContainer.getInstance().getScale();
        // Example: customWidth 1200 with scale 1.5 passes 800, the height that width implies. With
        // scale 0.75 the 1200 is passed as is. customWidth 0 passes the saved resolution, which is
        // 1080 by default.
        saveTask.setMaxImageSize(customWidth <= 0 ? DeviceInfo.getSaveResolution(this) : scale > 1f ? Math.round(customWidth / scale) : customWidth);
        saveTask.onSaveStart();
    }

    public void onSaveDialogClosed(boolean completed, boolean exitOnSave) {
        // The editor closes only when the save completed and the user asked to leave.
        if (completed && exitOnSave) {
            finish();
        }
    }

    /**
     * Returns the live map, so callers record shown resources straight into it.
     */
    public HashMap<String, Boolean> getShownPremiumResources() {
        return shownPremiumResources;
    }

    /** Shows a panel fragment in the container (R.id.fragment_popup, R.id.fragment_more_layout); a tool's panel closes an open text panel first, as its Cancel does. */
    public void showFragment(int containerId, Fragment fragment, String tag) {
        // Does nothing when checkStateLoss returns true.
        if (checkStateLoss()) return;
        // The video panel is exempt because showTextPanel(false) itself shows it. The text panel's
        // removal is committed asynchronously, so without the exemption the two calls would keep
        // calling each other.
        if (containerId == R.id.fragment_popup && !(fragment instanceof FragmentEditVideo) && findFragment(FragmentTextEditNew.fragmentTag) != null) showTextPanel(false, false, 0, null, "", "");
        // replace drops whichever panel the container held before.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
        // Recorded at once, although the transaction runs later, so dismiss and Back already see
        // the new panel.
        currentFragment = fragment;
        setPanelVisible(true);
    }

    /** Shows a dialog panel, or a panel fragment over the collage, by tag. */
    public void showFragment(Fragment fragment, String tag) {
        if (checkStateLoss()) return;
        // A dialog panel is shown on its own, outside the popup container, and the popup area's
        // visibility is left alone.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(getSupportFragmentManager(), tag);
            currentFragment = fragment;
        } else {
            showFragment(R.id.fragment_popup, fragment, tag);
        }
    }

    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Whether the fragment of the tag is added and on screen. */
    public boolean isFragmentShowing(String tag) {
        Fragment fragment = findFragment(tag);
        // isVisible is false for a fragment that is added but hidden or not attached to a window.
        return fragment != null && fragment.isVisible();
    }

    public void removeFragment(String tag) {
        removeFragment(findFragment(tag));
    }

    public void removeFragment(Fragment fragment) {
        // A null fragment, for example from a tag that was not found, is ignored.
        if (fragment == null || checkStateLoss()) return;
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        // currentFragment is cleared only when it is this panel, so removing some other fragment
        // keeps the record of the open panel.
        if (fragment == currentFragment) currentFragment = null;
    }

    /** Redraws the collage after a change of ratio, layout or cells. */
    public void refreshGrid() {
        showPreview();
    }

    public void resetGridLayout() {
        showPreview();
    }

    /**
     * The animate and keepSelection flags are not read; every caller gets a full re-layout.
     */
    public void refreshLayout(boolean animate, boolean keepSelection) {
        showPreview();
    }

    public void refreshEditor(boolean animate, boolean keepSelection) {
        showPreview();
    }

    /** Replaces the edited photos (e.g. a GIF picked from search); another photo count cuts all cells anew. */
    public void updateImages(EditImage[] newImages) {
        // A different count cannot reuse the old cells, so all of them are cleared and assignCells
        // cuts a fresh set. With the same count each photo keeps its cell.
        if (newImages.length != selectedImages.length) {
            for (EditImage image : newImages) image.setLayoutItem(null);
        }
        selectedImages = newImages;
        assignCells(selectedImages);
        // Nothing is redrawn here; callers follow this with refreshGrid or a new canvas. The
        // slideshow controller also gets setPhotos.
        currentEditor.items = newImages;
        if (currentEditor instanceof ActivityCleaner) ((ActivityCleaner) currentEditor).setPhotos(newImages);
    }

    public void updateCustomWidth(int width) {
        customWidth = width;
    }

    /** Switches the photo selection mode (0 all cells) and redraws. */
    public void switchLayoutMode(boolean animate, int mode, boolean keepSelection) {
        // The mode is stored in ImageContainer before the re-layout reads it.
        ImageContainer.getInstance().setSelectSwitchMode(mode);
        showPreview();
    }

    /** Shows or hides the panel area over the collage. */
    public void setPanelVisible(boolean visible) {
        findViewById(R.id.fragment_popup).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * With a panel open over the collage's lower part, the collage is shown whole above the panel,
     * scaled down about its centre, as the video editor fits its preview above its panel: the items
     * keep their places on the collage (and in the save), and touches reach them through the scale.
     */
    private void fitCanvasAbovePanels() {
        // The collage is the canvas layout's first child. Before it is laid out (height 0) there
        // is nothing to fit.
        View collage = ((android.view.ViewGroup) editorView).getChildAt(0);
        if (collage == null || collage.getHeight() == 0) return;
        // free ends up as the height, counted from the canvas top, that no visible panel covers.
        int free = editorView.getHeight();
        for (int id : new int[]{R.id.fragment_popup, R.id.fragment_more_layout, R.id.fragment_text, R.id.fragment_popup2}) {
            View panel = findViewById(id);
            // Panel tops are measured against the canvas top. Example: a panel whose top is 900
            // over a canvas whose top is 100 leaves free at 800.
            if (panel.getVisibility() == View.VISIBLE && panel.getHeight() > 0) free = Math.min(free, panel.getTop() - editorView.getTop());
        }
        // free > 0 rules out a panel above the canvas top, which would leave zero or negative
        // room.
        boolean covered = collage.getBottom() > free && free > 0;
        // Example: a collage 1000 tall with free 800 scales to 0.8. The scale never exceeds 1, so
        // the collage is only ever shrunk.
        float scale = covered ? Math.min(1f, free / (float) collage.getHeight()) : 1f;
        collage.setScaleX(scale);
        collage.setScaleY(scale);
        // Scaling works about the view's centre (the default pivot), so the shift moves that
        // centre to the middle of the free room. Example: top 0, height 1000 and free 800 shift by
        // 400 − 500 = −100. Uncovered, everything resets to 1 and 0.
        collage.setTranslationY(covered ? free / 2f - (collage.getTop() + collage.getHeight() / 2f) : 0f);
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public DoodleView getDoodleView() {
        return doodleView;
    }

    /** A save failed and is retried smaller: the preview's bitmap is let go to free memory. */
    public void prepareSaveRetry() {
        currentEditor.onReleaseResources();
    }

    /** The user closed the "save failed" dialog: the save is over and the preview comes back. */
    public void onSaveErrorConfirmed() {
        // Lowering the flags lets input through again. The preview is laid out anew because a
        // retry may have released its bitmaps.
        isProcessing = isBusy = false;
        removeFragment(SAVE_DIALOG_TAG);
        showPreview();
    }

    /** Turns the blurred-photo background (background type 2) on at progress, or off. */
    public void applyBackgroundBlur(int progress, boolean on) {
        ImageContainer ic = ImageContainer.getInstance();
        ic.setBlurProgress(progress);
        ic.setIsNoBg(!on);
        // Example: (40, true) stores blur 40, isNoBg false and bgType 2; (40, false) keeps the
        // progress but sets isNoBg true and bgType 0.
        ic.setBgType(on ? 2 : 0);
        currentEditor.updateBlur(on);
    }

    /** A layout tried from the layout panel is kept or was put back: editing is unlocked again. */
    public void finishLayoutTrial(boolean refresh) {
        // editLocked is cleared even when no redraw is asked for.
        editLocked = false;
        if (refresh) showPreview();
    }

    /** Puts back the collage a draft JSON describes (a cancelled layout trial). */
    public void restoreDraft(String draftJson) {
        Draft draft = Draft.Companion.fromJson(draftJson);
        // Photos are replaced only when the draft has some; the collage is laid out either way.
        if (draft.getImages() != null) {
            ImageContainer.getInstance().setImages(draft.getImages());
            // updateImages keeps the draft's cells when the photo count is unchanged.
            updateImages(draft.getImages());
        }
        showPreview();
    }

    /** Puts back what the draft holds beside its photos, its doodles, and redraws the collage. */
    public void applyDraft(EditorLaunchParams params) {
        launchParams = params;
        Draft draft = params.draft;
        // Both the doodle block and its list must be present; otherwise the current strokes stay.
        if (draft.getDoodle() != null && draft.getDoodle().getDoodleList() != null) {
            // Cleared first so that applying a draft twice does not double its strokes; the redo
            // list is left as it is.
            doodleView.doodleList.clear();
            doodleView.doodleList.addAll(draft.getDoodle().getDoodleList());
            // doodleList is filled directly, so DoodleView's callback does not fire and only this
            // invalidate redraws the layer.
            doodleView.invalidate();
        }
        showPreview();
    }

    /** Plays or pauses the slideshow preview (its ActivityCleaner editor); notify tells its timeline. */
    public void updateSlideshowPlayback(boolean play, boolean notify) {
        // Other controllers ignore the call.
        if (currentEditor instanceof ActivityCleaner) {
            ((ActivityCleaner) currentEditor).setPlayState(play, notify);
        }
    }

    public void updatePlayState(boolean play) {
        updateSlideshowPlayback(play, true);
    }

    /** Set while the slideshow panel applies a template. */
    public boolean templateApplying;

    public void setTemplateApplying(boolean applying) {
        templateApplying = applying;
    }

    /** The transition panel set a new transition on the slideshow: the preview is drawn again. */
    public void onTransitionSelected() {
        refreshEditor(false, false);
    }

    /** A grid template picked in the layout panel: the canvas controller lays out by it. */
    public void applyGridTemplate(GridTemplate template, long templateId) {
        if (currentEditor != null) {
            // The template is stored on the controller before it lays out, so the re-layout uses
            // it.
            currentEditor.setGridTemplate(template);
            currentEditor.onRefresh();
        }
        showPreview();
    }

    /** The editor's main tool bar: the row of panel buttons under the collage. */
    public View getMainToolbar() {
        return findViewById(R.id.editor_tools);
    }

    /** Leaves (editing false) the edit of the selected item: its selection is cleared. */
    public void updateEditState(boolean editing, boolean animate) {
        // Entering edit mode (true) does nothing here, and animate is not read.
        if (!editing) {
            photoView.clearSelectedStatus();
            photoView.invalidate();
        }
    }

    /** The layout panel switched the grid layout: the collage is drawn anew. */
    public void onGridLayoutChanged() {
        showPreview();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SAVE_PATH && resultCode == RESULT_OK && data != null) {
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(SAVE_DIALOG_TAG);
            // The save dialog may be gone by the time the picker returns; the path is then
            // dropped.
            if (dialog instanceof NewPhotoSaveDialog) {
                ((NewPhotoSaveDialog) dialog).setSavePath(data.getStringExtra("path"));
            }
        } else if (requestCode == REQUEST_MUSIC && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // MyMusicActivity's track (its name is already in ImageContainer): the save trims it from its start.
            ImageContainer.getInstance().setVideoMusicPath(data.getData().getPath());
            // A new track starts at 0 ms, and its panel opens so that the start can be moved.
            ImageContainer.getInstance().setVideoMusicStartTime(0);
            showMusicPanel();
        } else if (requestCode == REQUEST_RESULT_PAGE && resultCode == RESULT_TRY_AGAIN && data != null) {
            // The result page's Try again: the screen it names (MainPage for a new collage) opens in place of this edit.
            startActivity(data);
            finish();
        }
    }

    /** The result page opened for its result; it returns RESULT_TRY_AGAIN with the screen its Try again opens. */
    static final int REQUEST_RESULT_PAGE = 34832, RESULT_TRY_AGAIN = 34833;

    /** FragmentEditVideoPopupMusic's request code for the track picker (MyMusicActivity). */
    static final int REQUEST_MUSIC = 43524;

    /** The tool bar's Music: with no track yet the picker opens; with one, its panel. */
    private void showMusicPanel() {
        // Only the path decides: a stored track with music switched off still opens the panel, not
        // the picker.
        if (ImageContainer.getInstance().getVideoMusicPath() == null) {
            com.bravonex.app.utils.TrackSelectorLauncher.launch(this, null, REQUEST_MUSIC);
        } else {
            showFragment(R.id.fragment_popup, FragmentEditVideoPopupMusic.newInstance(new GridMusicCallback(), REQUEST_MUSIC), "FragmentEditVideoPopupMusic");
        }
    }

    /** The music panel reads and sets the grid's track in ImageContainer; the grid preview plays no music. */
    private class GridMusicCallback implements FragmentEditVideoPopupMusic.MusicPopupCallback {
        /**
         * The track's length in ms from the media cache; isSeekable is false when it is 0 or less.
         */
        @Override public int getMaxDuration() { return MediaInfoCache.Companion.getInstance().getVideoInfo(ImageContainer.getInstance().getVideoMusicPath()).getDuration(); }
        /**
         * Every setting goes straight into ImageContainer, where the saves read it (saveSlideshow
         * reads the start and the off switch).
         */
        @Override public void setMusicPosition(int ms) { ImageContainer.getInstance().setVideoMusicStartTime(ms); }
        @Override public void setMusicOff(boolean off) { ImageContainer.getInstance().setVideoMusicOff(off); }
        @Override public int getMusicPosition() { return ImageContainer.getInstance().getVideoMusicStartTime(); }
        @Override public boolean isMusicOff() { return ImageContainer.getInstance().getVideoMusicOff(); }
        /**
         * Closes the panel only; the track path in ImageContainer is not changed here.
         */
        @Override public void removeMusic() { removeFragment("FragmentEditVideoPopupMusic"); }
        @Override public String getMusicName() { return ImageContainer.getInstance().getVideoMusicInfo(); }
        @Override public boolean isSeekable() { return getMaxDuration() > 0; }
        @Override public void setPlaybackOffset(int offset) { }
        @Override public void setPlayerState(boolean stop, boolean pause) { }
    }

    private boolean onEditorMessage(Message msg) {
        // A save error lowers the busy flags in onSaveMessage but returns false there, so the
        // error toast below still shows.
        if (onSaveMessage(msg)) return true;
        if (msg.what == MSG_CANVAS_READY) {
            // Runs on every ready message, so the cell views of a new layout also get their
            // listeners.
            currentEditor.attachListeners(findViewById(R.id.canvas_layout), cellTouchListener, this::onCellTapped);
            // The flag keeps a later ready message from adding the watermarks a second time.
            if (!watermarksLoaded) {
                watermarksLoaded = true;
                loadWatermarks();
            }
            return true;
        }
        if (msg.what == MSG_DRAW_ERROR || msg.what == PhotoHandler.MSG_ERROR) {
            // Either error only shows a toast; the busy flags are not changed here.
            Toast.makeText(this, R.string.editor_error_message, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private boolean watermarksLoaded;

    /**
     * Once the canvas is on screen (the watermarks size to it): a draft's own watermarks, or for a
     * new collage the ones saved last, an unpaid user getting the default watermark.
     */
    private void loadWatermarks() {
        WaterMarkViewModel model = ViewModelProviders.of(this).get(WaterMarkViewModel.class);
        // A draft without a watermark list falls back to the last saved watermarks, as a new
        // collage does.
        if (launchParams != null && launchParams.draft.getWatermarks() != null) {
            // The draft keeps each watermark's attributes as JSON (attribString): they are read back before the watermark is.
            for (com.bravonex.app.watermark.model.WaterMarkSaveItem item : launchParams.draft.getWatermarks()) item.loadAttrib();
            BaseItemUtils.addWatermarkDataItems(this, model, this, launchParams.draft.getWatermarks());
        } else {
            BaseItemUtils.loadWatermarkDataItems(this, model, this);
        }
    }

    /** The canvas has loaded its bitmaps: it is put on screen. */
    public static final int MSG_CANVAS_READY = 3;

    /** Drags the photo inside the touched cell, two fingers zoom it; a touch that does not move is a tap on the cell. */
    private final View.OnTouchListener cellTouchListener = new View.OnTouchListener() {
        // Values from the previous event, so each move applies only the change since then.
        private float lastX, lastY, lastSpan;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // The distance between the first two pointers, or 0 with one finger.
            float span = e.getPointerCount() > 1 ? (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0)) : 0f;
            // The pan follows the fingers' midpoint (of those staying down), so an even spread zooms without moving the photo aside.
            float x = 0, y = 0;
            int n = 0;
            for (int i = 0; i < e.getPointerCount(); i++) {
                // On ACTION_POINTER_UP the lifting finger is still reported, so it is left out;
                // otherwise the midpoint would jump as it lifts.
                if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP && i == e.getActionIndex()) continue;
                x += e.getX(i);
                y += e.getY(i);
                n++;
            }
            // Example: fingers at (100,200) and (300,200) give the midpoint (200,200).
            x /= n;
            y /= n;
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A new gesture starts unmoved. The last values are set from this down event
                // below, so the first move's delta is measured from the touch point.
                moved = false;
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && v instanceof ZoomableImageView) {
                ((ZoomableImageView) v).onTransform(x - lastX, y - lastY, span > 0 && lastSpan > 0 ? span / lastSpan : 1f, 0f);
                moved = true;
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
                // An up after any move is not a click, so a drag never counts as a tap on the
                // cell.
                v.performClick();
            }
            // Every event updates these, including a finger going down, so the midpoint's jump
            // when a finger joins is never applied as a pan.
            lastX = x;
            lastY = y;
            lastSpan = span;
            // Always consumes, so the cell keeps receiving the rest of the gesture.
            return true;
        }
    };

    /** The editor modes the free canvas (FreeGridCanvas) runs: MainPage's free collage (1) and scrapbook (4). */
    public static boolean isFreeMode() {
        return AppConfig.mode == 1 || AppConfig.mode == 4;
    }

    /**
     * Builds the free collage's canvas controller over the item and doodle layers and makes it the
     * current editor. One canvas serves one photo set: a canvas already there first stores its
     * items and doodles in ImageContainer (the new one puts them back) and lets go of its views.
     * The scrapbook starts full (square); the draft the edit was opened from is read once.
     */
    public BackgroundEditor createFreeCanvas() {
        // first is true when no free canvas exists yet, as in onCreate or after another
        // controller.
        boolean first = !(currentEditor instanceof FreeGridCanvas);
        if (!first) {
            currentEditor.onReleaseResources();
            currentEditor.onLayoutReady();
        }
        // Only the first canvas of a scrapbook gets the full square start and the draft; later
        // rebuilds start from the state the old canvas stored.
        currentEditor = new FreeGridCanvas(first && AppConfig.mode == 4, this, selectedImages, handler, photoView,
                doodleView, first ? launchParams : null);
        return currentEditor;
    }

    /** Set until the logo bar (R.id.logo_layout) has asked for its banner; the free canvas asks once, when it shows the bar to a user who is not premium. */
    public boolean needsLogoRefresh = true;

    /** Loads the editor banner into the logo bar (R.id.logo_lo); AdManager loads nothing while ads are hidden. */
    public void refreshLogo() {
        android.view.ViewGroup logo = findViewById(R.id.logo_lo);
        // Does nothing in a layout without the logo bar.
        if (logo == null) return;
        com.bravonex.ad.manager.AdManager banner = com.bravonex.ad.manager.AdManager.getRenderer();
        // The callback is set before attach, so the load's outcome reaches it: the banner enters
        // the bar only once loaded and leaves it when closed.
        banner.setCallBack(new com.bravonex.ad.loader.AdCallBack() {
            @Override public void onAdLoaded() { banner.showIn(logo); }
            @Override public void onAdClosed() { banner.detach(logo); }
            @Override public void onAdClicked() { }
            @Override public void onError() { }
        });
        banner.attach(this);
    }

    /** The items saved with the collage are back on the item layer: it is drawn again. */
    public void onItemsLoaded() {
        photoView.invalidate();
    }

    /** A new free collage (nothing saved, no draft): its record of the premium resources shown starts empty. */
    public void onEmptyStart() {
        shownPremiumResources.clear();
    }

    /** Where the photos picked for addImage go: true onto the canvas as items, false into the grid. */
    private boolean addOnCanvas;
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. A cancel or a result without paths adds nothing.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> addImagePicker = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String[] paths = result.getData().getStringArrayExtra(ImageSelector.EXTRA_PATHS);
                    if (paths != null) addImages(paths);
                }
            });

    /** The add-photo panel, told the editor's photo count and its limit. */
    private void showAddImagePanel() {
        // getImageCount serves as the limit: adding is allowed only while the editor holds fewer
        // photos. Example: limit 9 with 9 photos sets canAddImg false.
        int limit = ImageContainer.getInstance().getImageCount();
        Bundle args = new Bundle();
        // modeStr is "mode" followed by the number, for example "mode1" for a free collage.
        args.putString("modeStr", "mode" + AppConfig.mode);
        args.putBoolean("canAddImg", selectedImages.length < limit);
        args.putInt("imageCount", limit);
        FragmentAddImage panel = new FragmentAddImage();
        panel.setArguments(args);
        showFragment(R.id.fragment_popup, panel, "FragmentAddImage");
    }

    /** The add-photo panel's choice: the picker opens for the photos to add. */
    public void addImage(boolean onCanvas) {
        // The choice is stored because the picker's result arrives later, in addImages.
        addOnCanvas = onCanvas;
        addImagePicker.launch(new Intent(this, ImageSelector.class)
                .putExtra("item_selection_mode", ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS));
    }

    /** Picked photos join the collage: as image items on the canvas, or as grid photos up to the editor's limit. */
    private void addImages(String[] paths) {
        if (addOnCanvas) {
            for (String path : paths) {
                StickerItem item = new StickerItem(this);
                // Each path becomes an image sticker (style 5), sized against the item layer's
                // layout params, not its measured size, and put on top.
                item.styleType = 5;
                item.tag = path;
                item.setCanvasWidth(photoView.getLayoutParams().width);
                item.setCanvasHeight(photoView.getLayoutParams().height);
                item.loadFromSource();
                photoView.addItem(item);
                photoView.bringItemToFront(item);
            }
            photoView.invalidate();
            return;
        }
        // Only as many paths as fit under the limit are taken. Example: limit 9 with 7 photos and
        // 4 picked takes 2; the rest are dropped.
        int count = Math.min(paths.length, ImageContainer.getInstance().getImageCount() - selectedImages.length);
        // When the editor is already full, nothing changes.
        if (count <= 0) return;
        // copyOf keeps the current photos first. Because the count changes, updateImages later
        // cuts every cell anew.
        EditImage[] images = java.util.Arrays.copyOf(selectedImages, selectedImages.length + count);
        for (int i = 0; i < count; i++) images[selectedImages.length + i] = new EditImage(paths[i]);
        ImageContainer.getInstance().setImages(images);
        if (currentEditor instanceof FreeGridCanvas) {
            // selectedImages is set first because createFreeCanvas builds the new canvas from it.
            selectedImages = images;
            createFreeCanvas().onRefresh();
        } else {
            updateImages(images);
            refreshGrid();
        }
    }

    /** Rewarded ads for locked stickers: the sticker panel turns them on when it attaches. */
    private boolean adEnabled;

    /** The item layer (PhotoView) is the canvas that stickers, text and watermarks are added to. */
    @Override
    public ItemHost getEditorController() {
        return photoView;
    }

    @Override
    public void resetState() {
        // Leaving edit mode clears the item selection.
        updateEditState(false, false);
    }

    /** Closes the panel shown over the collage; the slideshow's own panel (template, transition, time), which a tool's panel replaced, is back. */
    @Override
    public void dismiss() {
        removeFragment(currentFragment);
        // The panel area is hidden even when no panel was recorded.
        setPanelVisible(false);
        if (AppConfig.mode == MODE_SLIDESHOW) showFragment(R.id.fragment_popup, new FragmentEditVideo(), "fragmentEditVideo");
    }

    /** This editor has no sticker eraser view (StickerWipeOutDoodleView is not built), so there is none to hand out. */
    @Override
    public com.bravonex.app.release.sticker.wipeout.WipeoutController getWipeOutSticker() {
        return null;
    }

    /** True refuses PhotoView's delete handle: items stay while edits are locked or a job runs. */
    @Override
    public boolean canExit() {
        return editLocked || isBusy;
    }

    /** True makes PhotoView ignore touches: while the collage is being rendered. */
    @Override
    public boolean hasPermission(int permission) {
        return isProcessing;
    }

    @Override
    public boolean isVisibleToUser() {
        // Only RESUMED counts, so a paused editor under another window is reported as not visible.
        return getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
    }

    @Override
    public android.app.Activity getHostActivity() {
        return this;
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean isLoading() {
        return isBusy;
    }

    /** The editor takes every item type while its edits are not locked. */
    @Override
    public boolean isSupported(String type) {
        // Also refuses items once the activity is finishing.
        return !editLocked && !isFinishing();
    }

    /** A watermark's text asked for (image is the waiting panel's continuation): typed in the input, it goes into item and the wait resumes; Cancel leaves it waiting. */
    @Override
    @SuppressWarnings("unchecked")
    public void loadItem(com.bravonex.app.release.callback.EditableTextItem item, Object image, boolean isFree, ItemType itemType) {
        android.widget.EditText input = new android.widget.EditText(this);
        // The input starts with the item's current text.
        input.setText(item.getText());
        input.setHint(R.string.watermark_hint);
        new android.app.AlertDialog.Builder(this).setView(input).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, (d, w) -> {
            // The text is set before the continuation resumes, so the waiting code already sees
            // it.
            item.updateText(input.getText().toString());
            ((kotlin.coroutines.Continuation<Object>) image).resumeWith(com.bravonex.app.watermark.mode.Mode.Enabled.INSTANCE);
        }).show();
    }

    /** The tag of the panel over the canvas, "" with none or the video grid's cell panel (a tap on another cell, Swap's too, must reach it); PhotoView lets items be touched only under the sticker panel or none, and takes every other touch. */
    @Override
    public String getTitle(boolean needUpdate) {
        Fragment panel = currentFragment;
        // Example: an open sticker panel gives "StickerView"; a panel still recorded but no longer
        // added gives "".
        return panel != null && panel.isAdded() && panel.getTag() != null && !"FragmentEditVideoGrid".equals(panel.getTag()) ? panel.getTag() : "";
    }

    /** PhotoView's events: 1 a text item's edit handle, 2 its copy handle, 5 a cell border dragged, 6 a photo deleted; the rest redraw the items. */
    @Override
    public void notifyEvent(int eventType, Object... data) {
        // The length checks catch events sent without a payload; such events fall through to the
        // plain redraw at the end.
        if (eventType == 1 && data.length > 0) {
            // Opens the text panel on tab 0 with the item's text.
            showTextPanel(true, true, 0, ((com.bravonex.app.release.callback.EditableTextItem) data[0]).getText(), "", "");
        } else if (eventType == 2 && data.length > 0) {
            // The copy goes through the same add path as any new text, so the item limit applies
            // to it.
            if (BaseItemUtils.addItemToContainer((BaseItem) data[0], ItemType.TextType.INSTANCE, this, true) instanceof ItemOperationResult.LimitReached) {
                Toast.makeText(this, R.string.exceed_copy_limit, Toast.LENGTH_SHORT).show();
            }
            photoView.invalidate();
        } else if (eventType == 5) {
            refreshLayout(false, true);
        } else if (eventType == 6 && data.length > 0) {
            // Removes the first photo equal to the one sent, then stores and applies the shorter
            // array.
            java.util.List<EditImage> left = new java.util.ArrayList<>(java.util.Arrays.asList(selectedImages));
            left.remove(data[0]);
            EditImage[] images = left.toArray(new EditImage[0]);
            ImageContainer.getInstance().setImages(images);
            updateImages(images);
            // A free collage needs a new canvas for the new photo set; a grid is only laid out
            // again.
            if (isFreeMode()) {
                createFreeCanvas().onRefresh();
            } else {
                refreshGrid();
            }
        } else {
            photoView.invalidate();
        }
    }

    @Override
    public void refreshView() {
        photoView.invalidate();
    }

    @Override
    public boolean hasPendingWork() {
        return isBusy || isProcessing;
    }

    /** A touch on the selected sticker: the sticker panel's pending delete mode ends. */
    @Override
    public void onStickerTouchDown() {
        Fragment panel = findFragment("StickerView");
        // Only a panel that implements EditorSession and is active is told.
        if (panel instanceof EditorSession && ((EditorSession) panel).isActive()) {
            ((EditorSession) panel).setVisible(false);
            ((EditorSession) panel).release();
        }
    }

    /** A sticker tapped on the canvas opens the sticker panel. */
    @Override
    public void onStickerClicked() {
        // The check keeps another tap from replacing an open sticker panel with a new one.
        if (findFragment("StickerView") == null) {
            showFragment(R.id.fragment_popup, new StickerViewFragment(), "StickerView");
        }
    }

    /** The photo picked for the watermark panel's logo slot, copied to a file that the panel loads. */
    private final androidx.activity.result.ActivityResultLauncher<String> logoPicker = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.GetContent(), this::onLogoPicked);

    @Override
    public void requestLogoImage() {
        logoPicker.launch("image/*");
    }

    private void onLogoPicked(android.net.Uri uri) {
        Fragment panel = findFragment("FragmentWatermark");
        // The result is dropped when nothing was picked or the watermark panel closed in the
        // meantime.
        if (uri == null || !(panel instanceof com.bravonex.app.watermark.ui.FragmentWatermark)) return;
        File logo = copyPickedImage(uri, "watermark_logo_");
        if (logo != null) {
            ((com.bravonex.app.watermark.ui.FragmentWatermark) panel).selectLogoWatermark(logo.getPath());
        }
    }

    /** Copies a photo picked from the device into the cache; null (after the error toast) if it can't be read. */
    private File copyPickedImage(android.net.Uri uri, String prefix) {
        // The name ends with the current millis, so each pick gets its own file in the cache
        // directory.
        File file = new File(getCacheDir(), prefix + System.currentTimeMillis());
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            // A null stream, a failed copy or an IOException all fall through to the error toast
            // and null.
            if (in != null && com.base.cube.net.JsonFileUtils.copyStreamToFile(in, file)) {
                return file;
            }
        } catch (java.io.IOException ignored) {
        }
        Toast.makeText(this, R.string.editor_error_message, Toast.LENGTH_SHORT).show();
        return null;
    }

    @Override
    public boolean showAd(boolean isHalf, boolean canSkip) {
        // No loader is asked while ads are off, so the call returns false for a locked sticker.
        com.bravonex.ad.loader.ToponRewardedAdLoader loader = adEnabled ? getRewardedAdLoader(AD_PLACEMENT) : null;
        com.bravonex.ad.data.ToponRewardedDataHandle ad = loader == null ? null : loader.drawHandle();
        // false tells the caller that no ad was shown.
        if (ad == null) return false;
        ad.showAd(this);
        return true;
    }

    private static final String AD_PLACEMENT = "YOUR_TOPON_PLACEMENT_ID";

    @Override
    public boolean isAdReady() {
        com.bravonex.ad.loader.ToponRewardedAdLoader loader = adEnabled ? getRewardedAdLoader(AD_PLACEMENT) : null;
        // The same checks as showAd, but nothing is shown.
        return loader != null && loader.peekHandle() != null;
    }

    /** Type 0, the sticker panel's free-crop tile: the cut-out tool starts with its tutorial. */
    @Override
    public void handleEvent(int type, int id, byte value, boolean largeSize) {
        // Only type 0 is acted on; any other type is ignored.
        if (type == 0) {
            com.bravonex.app.release.cutout.CutOutTutorialDialog.show(this, new com.bravonex.app.release.cutout.CutOutTutorialDialog());
        }
    }

    @Override
    public void setAdEnabled(boolean enabled) {
        adEnabled = enabled;
    }

    @Override
    public android.content.Context getAppContext() {
        return getApplicationContext();
    }

    /** The pattern sticker changed (edit mode 14): the collage is drawn again. */
    @Override
    public void refresh(boolean reload, boolean animate) {
        // The whole collage is laid out again whatever reload says.
        refreshEditor(animate, false);
    }

    /** The watermark panel's close and confirm buttons. */
    @Override
    public void onDone() {
        removeFragment("FragmentWatermark");
        setPanelVisible(false);
        // The selection is cleared too, so no watermark stays selected once its panel is gone.
        photoView.clearSelectedStatus();
        photoView.invalidate();
    }

    @Override
    public void onRefresh() {
        photoView.invalidate();
    }

    /** The logo opacity slider was confirmed or closed: the collage shows the logo's new opacity. */
    @Override
    public void onLogoAlphaFinished() {
        photoView.invalidate();
    }

    @Override
    public void onInfoChanged(com.bravonex.baselib.watermark.WatermarkInfo info) {
        photoView.invalidate();
    }

    /** The background panel for the collage: its none, photo and colour rows, and the background packages. */
    private FragmentBgList newBackgroundPanel() {
        FragmentBgList panel = new FragmentBgList();
        panel.configure(true, true, true, FragmentBgList.MODE_IMAGE);
        return panel;
    }

    /** What the eyedropper's colour goes to: the collage background, the selected text's background or its highlight. */
    public enum ColorTarget { background, text_background_color, text_rainbow_color }

    /** The editor tools this edit offers. */
    public static class FeatureConfig {
        private final boolean colorAbsorption;

        FeatureConfig(boolean colorAbsorption) {
            this.colorAbsorption = colorAbsorption;
        }

        public boolean isColorAbsorptionEnabled() {
            return colorAbsorption;
        }
    }

    /** The eyedropper reads the collage's picture, which a video cell is not drawn into: only photo edits have it. */
    public FeatureConfig getFeatureConfig() {
        // A new config is built on each call, so adding or removing a clip changes the answer.
        return new FeatureConfig(com.bravonex.app.videogrid.VideoGridUtils.getVideoCount() == 0);
    }

    /** The eyedropper: the next tap on the collage takes the colour under it for target. */
    public void startColorAbsorption(ColorTarget target) {
        android.view.ViewGroup canvas = findViewById(R.id.editor_canvas);
        // A view without a background covers the whole canvas area and takes the next touch, so
        // the tap reaches neither the collage nor its items.
        View picker = new View(this);
        picker.setOnTouchListener((v, e) -> {
            // Down and move events are consumed as well; only the lift picks a colour.
            if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
            // The catcher removes itself first, so each call picks at most one colour.
            canvas.removeView(v);
            int[] at = new int[2], from = new int[2];
            editorView.getLocationInWindow(at);
            v.getLocationInWindow(from);
            // Converts from the catcher's coordinates to the collage's through window positions.
            // Example: a tap at (50,60) on a catcher at window (0,200) over a collage at (0,300)
            // gives (50,−40), which is outside.
            int x = Math.round(e.getX()) + from[0] - at[0], y = Math.round(e.getY()) + from[1] - at[1];
            // A tap outside the collage ends the eyedropper without a colour.
            if (x >= 0 && y >= 0 && x < editorView.getWidth() && y < editorView.getHeight()) {
                // The collage and everything it hosts is drawn into a bitmap of its size, one
                // pixel is read, and the bitmap is recycled at once.
                Bitmap shot = Bitmap.createBitmap(editorView.getWidth(), editorView.getHeight(), Bitmap.Config.ARGB_8888);
                editorView.draw(new android.graphics.Canvas(shot));
                applyPickedColor(target, shot.getPixel(x, y));
                shot.recycle();
            }
            return true;
        });
        canvas.addView(picker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void applyPickedColor(ColorTarget target, int color) {
        if (target == ColorTarget.background) {
            // The background colour goes to the controller, not to an item.
            currentEditor.applyBackgroundColor(color);
            return;
        }
        BaseItem item = photoView.getSelectedItem();
        // A text background colour goes to a selected text or social watermark; the highlight
        // colour goes to the open highlight panel. With neither, the colour is dropped, but the
        // layer still redraws.
        if (target == ColorTarget.text_background_color && item instanceof TextItem) {
            ((TextItem) item).setBackgroundColor(color);
        } else if (target == ColorTarget.text_background_color && item instanceof com.bravonex.app.watermark.model.WaterMarkSocialItem) {
            ((com.bravonex.app.watermark.model.WaterMarkSocialItem) item).setBackgroundStyle(color);
        } else if (target == ColorTarget.text_rainbow_color && findFragment("FragmentHighLightColor") instanceof FragmentHighLightColor) {
            ((FragmentHighLightColor) findFragment("FragmentHighLightColor")).applyColor(color);
        }
        photoView.invalidate();
    }

    /** The eyedropper is premium: the premium dialog, and the eyedropper once the user subscribes. */
    public void showPremiumPrompt(ColorTarget target) {
        showPremiumDialog((byte) 58, (byte) 99, "com.pg.color.customized", new PremiumDialogManager.PremiumDialogListener() {
            @Override
            public void OnSubScribeSuccess() {
                startColorAbsorption(target);
            }

            @Override
            public void onDialogDismiss() {
            }

            @Override
            public void onSubscribeSuccessDialogDismiss() {
            }
        });
    }

    /** The photo picked as background: isText for the selected text's background, else the collage's. */
    private boolean bgImageForText;
    private final androidx.activity.result.ActivityResultLauncher<String> bgImagePicker = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.GetContent(), this::onBgImagePicked);

    /** The background list's image row: a photo is picked from the device for the background. */
    public void applyBgMode(boolean isText, int mode) {
        // The target is stored because the picked photo comes back later, in onBgImagePicked.
        bgImageForText = isText;
        bgImagePicker.launch("image/*");
    }

    private void onBgImagePicked(android.net.Uri uri) {
        if (uri == null) return;
        File file = copyPickedImage(uri, "bg_image_");
        if (file == null) return;
        if (!bgImageForText) {
            // The path is recorded in ImageContainer as well as applied to the controller.
            ImageContainer.getInstance().setBgPathSrc(file.getPath());
            currentEditor.applyBackgroundImage(file.getPath(), 1);
            return;
        }
        BaseItem item = photoView.getSelectedItem();
        // A selected item of another type, or none, gets no background, but the copied file stays
        // in the cache.
        if (item instanceof TextItem) {
            ((TextItem) item).setBackgroundImage(file.getPath(), 1, 0, "");
            ((TextItem) item).refreshBackground();
        } else if (item instanceof com.bravonex.app.watermark.model.WaterMarkSocialItem) {
            ((com.bravonex.app.watermark.model.WaterMarkSocialItem) item).setBackgroundImage(file.getPath(), 1, 0, "", true);
        }
        photoView.invalidate();
    }

    /** Opens the store at tab (3 backgrounds); the panel's cached background list is dropped, so it reloads (with what the store downloaded) when the editor comes back. */
    public void openStore(int tab, int entryType, boolean forResult) {
        ViewModelProviders.of(this).get(com.bravonex.app.release.viewmodel.BgResourceViewModel.class).drop();
        new com.bravonex.app.store.ui.StoreActivity.StoreIntentBuilder(this).setTab(tab).setEntryType(entryType)
                .setForResult(forResult).launch();
    }

    /** Opens the text panel (its bar holding text, its tab's panel over the canvas, tab 2 the template list) or, show false, closes it with its panel (the slideshow's own panel is back). */
    public void showTextPanel(boolean show, boolean animate, int tab, String text, String selectedUid, String tabTag) {
        // Any panel is removed first, when opening as well as closing, so the text panel never
        // shares the screen with a tool's panel.
        removeFragment(currentFragment);
        removeFragment(FragmentTextEditNew.fragmentTag);
        setPanelVisible(false);
        // Closing in slideshow mode brings back the slideshow's own panel.
        if (!show && AppConfig.mode == MODE_SLIDESHOW) showFragment(R.id.fragment_popup, new FragmentEditVideo(), "fragmentEditVideo");
        // checkStateLoss is tested only when opening; the closing work above has already been
        // done.
        if (!show || checkStateLoss()) return;
        FragmentTextEditNew panel = new FragmentTextEditNew();
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        args.putString("text", text);
        args.putString("uid", selectedUid);
        args.putString("tabTag", tabTag);
        panel.setArguments(args);
        // The text panel goes into its own container and is not recorded in currentFragment; Back
        // and showFragment find it by its tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_text, panel, FragmentTextEditNew.fragmentTag).commitAllowingStateLoss();
    }

    public void showPanel(boolean show, int tab) {
        showTextPanel(show, true, tab, null, "", "");
    }

    /** Back closes the text panel with its panels, as its Cancel does, while it is open; else a tool's panel over the collage (unless its own Back handles it; the Doodle panel as its Done does, ending the drawing; the slideshow's edit panel stays); else a free photo's lock mode; else it leaves the editor. */
    @Override
    public void onBackPressed() {
        if (findFragment(FragmentTextEditNew.fragmentTag) != null) {
            showTextPanel(false, false, 0, null, "", "");
        } else if (currentFragment != null && currentFragment.isAdded() && !"fragmentEditVideo".equals(currentFragment.getTag())) {
            if (currentFragment instanceof FragmentDoodleTop) ((FragmentDoodleTop) currentFragment).onPanelClose();
            else if (!(currentFragment instanceof com.bravonex.baselib.common.CommonBaseFragment) || !((com.bravonex.baselib.common.CommonBaseFragment) currentFragment).onBackPressed()) dismiss();
        } else if (photoView.isCustomGridLockMode()) {
            // A double-tapped free photo's lock mode (PhotoView's event 4097) ends; the photo stays where it was moved in its frame.
            photoView.setCustomGridLockMode(false);
            photoView.invalidate();
        } else {
            super.onBackPressed();
        }
    }

    /** The collage under the items takes taps (enabled) or leaves them to the items being styled. */
    public void setCanvasEnabled(boolean enabled) {
        editorView.setEnabled(enabled);
    }

    /** Redraws the items over the collage. */
    public void refreshCanvas() {
        photoView.invalidate();
    }

    /** A text template package's place among those added (FragmentTextTemplate.installedTemplateIds), -1 if not added. */
    public int indexOfTab(String templateId) {
        // The ids are copied into an ArrayList to use indexOf; -1 means not added.
        return new java.util.ArrayList<>(FragmentTextTemplate.Companion.getInstalledTemplateIds()).indexOf(templateId);
    }

    public void removeTab(String templateId) {
        FragmentTextTemplate.Companion.getInstalledTemplateIds().remove(templateId);
    }

    /** The running save task; its messages come back on handler. */
    public ReleaseBaseActivity saveTask;
    /**
     * Read when the result page opens: true closes the editor behind it.
     */
    private boolean exitOnSaved;

    /** The save task's messages: 5 the picture is written and scanned (the result page opens with it), 15 and 7 end a failed save. */
    boolean onSaveMessage(Message msg) {
        // The video grid gets the first look because its save also ends with 5, for an MP4 rather
        // than a picture.
        if (onVideoGridMessage(msg)) return true;
        // With no save task none of these is treated as a save message, so each goes on to
        // onEditorMessage's own checks.
        if (saveTask == null || (msg.what != 5 && msg.what != 15 && msg.what != PhotoHandler.MSG_ERROR)) return false;
        // Any of the three ends the save, so input is allowed again.
        isProcessing = isBusy = false;
        // 15 is consumed here; an error returns false so that onEditorMessage still shows its
        // toast.
        if (msg.what != 5) return msg.what == 15;
        // The format byte is 1 for JPEG and 2 for PNG, read together with the resolution from the
        // save settings when the message arrives.
        openResultPage(new com.bravonex.app.cloud.share.newshare.NewShareInfoItem(saveTask.getOutputPath(), 2, false, false, 0,
                (byte) (DeviceInfo.usesFirstPhotoFormat(this) ? 1 : 2), DeviceInfo.getSaveResolution(this)));
        return true;
    }

    /** A save is done: the result page opens with what it wrote, and the editor closes if the save asked to. */
    private void openResultPage(com.bravonex.app.cloud.share.newshare.NewShareInfoItem info) {
        // Started for a result, so the result page's Try again comes back through
        // onActivityResult.
        startActivityForResult(new Intent(this, com.bravonex.app.cloud.share.newshare.NewShareActivity.class).putExtra("share_info", info), REQUEST_RESULT_PAGE);
        // finish runs after the start, so the result page is already on top when the editor
        // closes.
        if (exitOnSaved) finish();
    }
    /** AppConfig.mode of the video grid (MainPage's MODE_VIDEO_GRID): the picked clips play in their cells. */
    static final int MODE_VIDEO_GRID = 20;
    /** The cell being edited, by its view id (its photo's index + 1); 0 with none. */
    public int currentGridIndex;
    /** Set by the video panel's swap button until swap mode ends. */
    public boolean swapPending, inSwapMode;

    /** A tap on a cell: the edit of the one before ends; a clip's cell becomes the selected one and gets the video panel, a photo's cell its edge handles. */
    public void onCellTapped(View cell) {
        // A swap needs another clip cell. A tap on the selected cell or on a photo cell leaves
        // swap mode pending and is handled as a plain tap.
        if (swapPending && cell instanceof GridVideoView && cell.getId() != currentGridIndex) {
            // Swap mode: the clip tapped and the selected one trade cells (and places), and the panel closes.
            EditImage[] images = selectedImages.clone();
            // View ids are photo indexes plus 1, so 1 is subtracted: cells 2 and 4 swap photos 1
            // and 3.
            ImageEditor.swapCells(images, currentGridIndex - 1, cell.getId() - 1);
            swapPending = inSwapMode = false;
            ImageContainer.getInstance().setImages(images);
            // The selection is reset before the photos change, so the video panel closes for the
            // old cells.
            resetEditorPage(0, false);
            updateImages(images);
            refreshGrid();
            return;
        }
        updateEditState(false, false);
        if (cell instanceof GridVideoView) {
            // The cell's id becomes the selection, which getSelectedVideoView and the replace
            // picker read.
            currentGridIndex = cell.getId();
            showFragment(R.id.fragment_popup, new com.bravonex.app.videogrid.FragmentEditVideoGrid(), "FragmentEditVideoGrid");
        } else if (cell instanceof GridController) {
            // A photo cell shows its resize handles inside the controller's container.
            photoView.drawResizePoint(cell, (android.widget.RelativeLayout) currentEditor.getContainer(), true);
        }
    }

    /** The player of the selected clip's cell, null while no clip is selected. */
    public GridVideoView getSelectedVideoView() {
        // Null with no controller, no root layout yet, or no view with that id.
        View cell = currentEditor == null || currentEditor.rootLayout == null ? null : currentEditor.rootLayout.findViewById(currentGridIndex);
        return cell instanceof GridVideoView ? (GridVideoView) cell : null;
    }

    /** Back to the editor's main page (page 0): the selected cell's edit and its panel end. */
    public void resetEditorPage(int page, boolean animate) {
        // The selection is cleared before the panel is removed.
        currentGridIndex = 0;
        removeFragment("FragmentEditVideoGrid");
        updateEditState(false, animate);
    }

    public void replaceFragment(int containerId, Fragment fragment, String tag) {
        if (checkStateLoss()) return;
        // Unlike showFragment, it neither records currentFragment, shows the panel area nor closes
        // the text panel.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    /** State 2 is the main page: the panel area over the collage closes. */
    public void setBottomPanelState(int state, int animation) {
        // Any other state shows the panel area.
        setPanelVisible(state != 2);
    }

    /** The editor is left for another screen: the clips stop, and (release) the canvas lets go of its bitmaps. */
    public void prepareToLeave(boolean release, boolean keepPanel) {
        // Playback always stops; releasing bitmaps is optional, and a release means they must be
        // loaded again on return.
        currentEditor.setPlayMode(false, false);
        if (release) currentEditor.onReleaseResources();
        if (!keepPanel) resetEditorPage(0, false);
    }

    public void deleteGridItem(int index) {
        // The photo is read before the reset, then event 6 removes it and lays out the collage
        // again.
        EditImage image = selectedImages[index];
        resetEditorPage(0, false);
        notifyEvent(6, image);
    }

    /** The clip picked to replace the selected one: it takes the selected cell. */
    private final androidx.activity.result.ActivityResultLauncher<Intent> replacePicker = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                String[] paths = result.getResultCode() == RESULT_OK && result.getData() != null
                        ? result.getData().getStringArrayExtra(ImageSelector.EXTRA_PATHS) : null;
                // currentGridIndex − 1 is the selected photo; with no selection (0) it is −1 and
                // the result is dropped.
                int index = currentGridIndex - 1;
                if (paths == null || paths.length == 0 || index < 0 || index >= selectedImages.length) return;
                EditImage image = new EditImage(paths[0]);
                // A video path also gets clip info, so its cell plays it as a clip.
                if (BitmapPool.isVideo(paths[0])) {
                    image.attachment = AttachmentInfo.ofClip(paths[0]);
                }
                // The new photo takes over the old one's cell and the count stays the same, so
                // updateImages keeps every other cell.
                image.setLayoutItem(selectedImages[index].getLayoutItem());
                EditImage[] images = selectedImages.clone();
                images[index] = image;
                ImageContainer.getInstance().setImages(images);
                resetEditorPage(0, false);
                updateImages(images);
                refreshGrid();
            });

    public void replaceSelectedVideo() {
        replacePicker.launch(new Intent(this, ImageSelector.class)
                .putExtra("item_selection_mode", ImageSelectorBase.SelectionMode.SELECT_FOR_ALL_ITEMS));
    }

    // slideshow (mode 6)
    /** AppConfig.mode of the slideshow (MainPage.openSlideshow): the photos play as a video in ActivityCleaner. */
    static final int MODE_SLIDESHOW = 6;

    /**
     * The slideshow's save: ffmpeg shows the photos in timeline order, clipDuration ms each, fitted
     * into a frame of the picked ratio whose short side is the picked quality's size, with the picked transition (its nearest xfade) and
     * the picked music under them; the MP4 goes to the save folder and the result page opens with it
     * as a video (type 3).
     */
    public void saveSlideshow(boolean exit) {
        ActivityCleaner slideshow = (ActivityCleaner) currentEditor;
        isProcessing = isBusy = true;
        exitOnSaved = exit;
        java.util.List<String> photos = new java.util.ArrayList<>();
        // Timeline order, not selectedImages order, decides the order of the video.
        for (EditImage image : slideshow.timelineItems) photos.add(image.path);
        // The short side of each quality; 1080p only where the device records full HD (VideoProfiles).
        int size;
        // "medium" and any unknown value fall to the default of 480.
        switch (DeviceInfo.getSaveVideoQuality(this).toLowerCase()) {
            case "low": size = 360; break;
            case "high": size = 720; break;
            case "1080p": size = com.bravonex.baselib.support.VideoProfiles.isFullHd() ? 1080 : 720; break;
            default: size = 480;
        }
        ImageContainer images = ImageContainer.getInstance();
        // The Ratio panel's width / height (ImageContainer.scale, 1 until one is picked), each side even for the encoder.
        float ratio = images.getScale();
        // Example: size 480 with ratio 1.5 gives width round(360)·2 = 720 and height 480; ratio
        // 0.5 gives width 480 and height round(480)·2 = 960; ratio 1 gives 480 × 480.
        int width = ratio > 1 ? Math.round(size * ratio / 2) * 2 : size, height = ratio < 1 ? Math.round(size / ratio / 2) * 2 : size;
        // With music switched off, no track is passed at all.
        String music = images.getVideoMusicOff() ? null : images.getVideoMusicPath();
        // The folder is created when missing; the millis in the file name keep successive saves
        // apart.
        new File(PathUtil.getSavePath(this)).mkdirs();
        String output = PathUtil.getSavePath(this) + "/Slideshow_" + System.currentTimeMillis() + ".mp4";
        String[] command = new com.bravonex.ffmpeg.FfmpegCommandBuilder().buildSlideshowCommand(photos, slideshow.clipDuration, width, height,
                xfadeTransition(slideshow.mvType), music, images.getVideoMusicStartTime() / 1000f, output);
        com.bravonex.ffmpeg.FFmpegManager.getInstance().runCommandWithTimeout(command, new com.bravonex.baselib.DisposableObserverBase<String>() {
            @Override public void onNext(String s) { }
            @Override public void onError(Throwable e) {
                // A failure lowers the flags and shows a toast; the result page does not open.
                isProcessing = isBusy = false;
                Toast.makeText(EditorActivity.this, R.string.editor_error_message, Toast.LENGTH_SHORT).show();
            }
            @Override public void onComplete() {
                isProcessing = isBusy = false;
                // The scanner broadcast adds the new MP4 to the media store before the result page
                // opens.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.fromFile(new File(output))));
                openResultPage(new com.bravonex.app.cloud.share.newshare.NewShareInfoItem(output, 3));
            }
        }, 30);
    }

    /** The ffmpeg xfade transition nearest each of the slideshow's; null (OFF) cuts from photo to photo. */
    private static String xfadeTransition(com.bravonex.videolib.model.MvType type) {
        switch (type) {
            case OFF: return null;
            case SHUFFLE: return "hlslice";
            case POP: return "zoomin";
            case PUSH: return "slideleft";
            case FLOP: return "squeezeh";
            case COVER: return "wipeleft";
            case DISSOLVE: return "dissolve";
            case FLICK: return "fadewhite";
            // DEFAULT and any other type without a closer match fall back to a plain fade.
            default: return "fade";
        }
    }

    /**
     * The video grid's save (VideoGridGenerator): 28, the picture is drawn with the clip cells left
     * clear, and ffmpeg plays the clips under it into the MP4; 5 after that, the MP4 is written and
     * the result page opens with it as a video (type 3).
     */
    private boolean onVideoGridMessage(Message msg) {
        // Only a video-grid task is handled here; onSaveClicked also uses one for photos that
        // carry GIF stickers.
        if (!(saveTask instanceof VideoGridGenerator)) return false;
        VideoGridGenerator task = (VideoGridGenerator) saveTask;
        if (msg.what == 28) {
            // msg.obj carries the rendered picture's path, and the GIF overlays are placed against
            // that same picture.
            task.createVideo(((GridRenderTask.RenderStatus) msg.obj).path, gifOverlays(((GridRenderTask.RenderStatus) msg.obj).path));
            return true;
        }
        // A 5 before the video task exists is left to onSaveMessage, which treats it as a finished
        // picture.
        if (msg.what != 5 || task.getVideoTask() == null) return false;
        isProcessing = isBusy = false;
        openResultPage(new com.bravonex.app.cloud.share.newshare.NewShareInfoItem(task.getOutputPath(), 3));
        return true;
    }
    /** The canvas's GIF stickers, each where it stands on the rendered picture (scaled from the canvas to its size). */
    private java.util.ArrayList<com.bravonex.ffmpeg.OverlayItem> gifOverlays(String picture) {
        java.util.ArrayList<com.bravonex.ffmpeg.OverlayItem> overlays = new java.util.ArrayList<>();
        // inJustDecodeBounds reads only the picture's size, not its pixels.
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(picture, size);
        // The canvas-to-picture scale per axis. Example: a 1080 px wide picture from a 540 px
        // layer gives sx 2, so a sticker at x 100 lands at 200.
        float sx = size.outWidth / (float) photoView.getWidth(), sy = size.outHeight / (float) photoView.getHeight();
        for (BaseItem item : photoView.getItems()) {
            // A GIF sticker without a bitmap is skipped because its place cannot be measured.
            if (!(item instanceof StickerGifItem) || ((StickerGifItem) item).bitmap == null) continue;
            StickerGifItem gif = (StickerGifItem) item;
            android.graphics.RectF place = new android.graphics.RectF(0, 0, gif.bitmap.getWidth(), gif.bitmap.getHeight());
            // The sticker's transform maps its bitmap bounds onto the canvas. mapRect gives the
            // bounding box, so a rotated sticker's box is larger than the sticker.
            gif.buildTransform(null, false).mapRect(place);
            com.bravonex.ffmpeg.OverlayItem overlay = new com.bravonex.ffmpeg.OverlayItem();
            overlay.gif = true;
            overlay.durationMs = gif.getDuration();
            overlay.path = gif.getFilePath();
            overlay.x = Math.round(place.left * sx);
            overlay.y = Math.round(place.top * sy);
            overlay.width = Math.round(place.width() * sx);
            overlay.height = Math.round(place.height() * sy);
            overlays.add(overlay);
        }
        return overlays;
    }

    /** The grid template MainPage.launchGridTemplate hands on through the picker: downloaded once the editor is up, then laid out in its layout. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo info = getIntent().getParcelableExtra("extra_grid_template");
        // Runs only on a fresh start that has a controller, so a recreated activity does not
        // download again.
        if (info == null || savedInstanceState != null || currentEditor == null) return;
        // A random session id ties the result to this request, so results for other requests are
        // ignored.
        String session = java.util.UUID.randomUUID().toString();
        new androidx.lifecycle.ViewModelProvider(this).get(com.bravonex.app.release.gridtemplate.ui.GridTemplateViewModel.class)
                .getTemplateSelection().observe(this, result -> {
                    // Needs the matching session, a second value of 0 and a template; any other
                    // result is ignored.
                    if (!session.equals(result.getFirst()) || result.getSecond() != 0 || result.getThird() == null) return;
                    GridTemplate template = result.getThird();
                    // The session and template are stored in ImageContainer before the layout is
                    // applied.
                    ImageContainer.getInstance().setApplyGridTemplateDecoder(new kotlin.Pair<>(session, template));
                    currentEditor.applyLayoutPackage(template.getDisplayName(), false);
                    applyGridTemplate(template, Long.parseLong(info.getFileName()));
                });
        // The download fragment is added by tag only, without a container, after the observer
        // above is registered.
        getSupportFragmentManager().beginTransaction().add(com.bravonex.app.release.gridtemplate.ui.GridTemplateDownloadFragment.Companion
                .newInstance(info, session, false), "GridTemplateDownloadFragment").commitAllowingStateLoss();
    }
}
