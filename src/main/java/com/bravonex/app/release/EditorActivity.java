package com.bravonex.app.release;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.draft.Draft;
import com.bravonex.app.release.gridtemplate.model.GridTemplate;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The collage editor: lays the picked photos (ImageContainer's images) into the grid cells,
 * shows the collage and saves it through the save dialog.
 */
public class EditorActivity extends ParentActivity {
    public static final int REQUEST_SAVE_PATH = 52225;
    /** A cell failed to draw: arg1 201 out of memory, 202 any other error. */
    public static final int MSG_DRAW_ERROR = 14;
    /** AppConfig.mode of a single-photo edit. */
    static final int MODE_SINGLE = 5;
    private static final String SAVE_DIALOG_TAG = "NewPhotoSaveDialog";
    private static final int OUTPUT_EDGE = 1080;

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
    /** The collage's canvas controller (FreeGridCanvas in free mode, ActivityCleaner in the slideshow); this screen builds none yet, so null. */
    public BackgroundEditor currentEditor;
    /** What the edit was opened from: the draft when DraftActivity opened it, else null. */
    public EditorLaunchParams launchParams;
    /** Set once the device's fit sizes for saving are known. */
    public boolean sizeChecked;
    private PhotoView photoView;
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
        String draftJson = getIntent().getStringExtra("draft");
        if (draftJson != null) {
            launchParams = new EditorLaunchParams();
            launchParams.draft = Draft.Companion.fromJson(draftJson);
            launchParams.sourceTag = draftJson;
            ImageContainer.getInstance().setImages(launchParams.draft.getImages());
        }
        selectedImages = ImageContainer.getInstance().getImages();
        if (selectedImages == null || selectedImages.length == 0) {
            finish();
            return;
        }
        assignCells(selectedImages);
        setContentView(R.layout.editor_main);
        editorView = findViewById(R.id.editor_preview);
        // Stickers, text and watermarks sit on the item canvas, doodles on their own layer, both
        // over the collage; the render draws them into the saved picture.
        FrameLayout canvas = findViewById(R.id.editor_canvas);
        photoView = new PhotoView(this);
        doodleView = new DoodleView(this, View::invalidate);
        canvas.addView(photoView, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        canvas.addView(doodleView, 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.editor_save).setOnClickListener(v -> showSaveDialog());
        // The panels' row: each opens its panel over the collage.
        findViewById(R.id.editor_tools).setVisibility(View.VISIBLE);
        findViewById(R.id.editor_blur).setOnClickListener(v -> showFragment(R.id.fragment_popup, new FragmentBlur(), "FragmentBlur"));
        findViewById(R.id.editor_ratio).setOnClickListener(v -> showFragment(R.id.fragment_popup, new NewFragmentProportion(), "NewFragmentProportion"));
        if (AppConfig.mode == MODE_SINGLE) {
            // A single photo gets the effects list (swap, move/zoom/rotate, sketch).
            View effects = findViewById(R.id.editor_effects);
            effects.setVisibility(View.VISIBLE);
            effects.setOnClickListener(v -> startActivity(new Intent(this, EffectsList.class)));
        }
        // A draft's doodles come back with it; applyDraft draws the collage too.
        if (launchParams != null) {
            applyDraft(launchParams);
        } else {
            showPreview();
        }
    }

    /** Photos without a cell get the generated layout for their count. */
    private static void assignCells(EditImage[] images) {
        List<GridShape> cells = new CollageLayoutGenerator(images.length).splitRegions(0);
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && images[i].getLayoutItem() == null && i < cells.size()) {
                images[i].setLayoutItem(cells.get(i));
            }
        }
    }

    /** The collage at the ratio's size with its longer side at edge, or at width fixedWidth if set. */
    private GridRenderTask newRenderTask(int edge, int fixedWidth, boolean withLayers) {
        float ratio = ImageContainer.getInstance().getScale();
        int width = ratio > 1f ? edge : Math.round(edge * (ratio > 0 ? ratio : 1f));
        int height = ratio > 1f ? Math.round(edge / ratio) : edge;
        if (fixedWidth > 0) {
            height = Math.round(fixedWidth * height / (float) width);
            width = fixedWidth;
        }
        ImageContainer ic = ImageContainer.getInstance();
        // The on-screen layers are drawn live over the preview, so only the saved picture takes them in.
        GridRenderTask task = new GridRenderTask(this, width, height, selectedImages, 0, handler,
                withLayers ? photoView : null, withLayers ? doodleView : null);
        task.setBackground(ic.isNoBg(), ic.getBgType(), ic.getBgPath(), ic.getBgTypeList());
        task.setBackgroundStyle(ic.getBgShapeIndex(), ic.getBgColor(), ic.getBgPattenIndex0(), ic.getBgPattenIndex1());
        return task;
    }

    private GridRenderTask.RenderStatus render(int edge, boolean preview) {
        isProcessing = isBusy = true;
        try {
            return newRenderTask(edge, preview ? 0 : customWidth, !preview).execute(preview, preview);
        } finally {
            isProcessing = isBusy = false;
        }
    }

    private void showPreview() {
        GridRenderTask.RenderStatus status = render(OUTPUT_EDGE / 2, true);
        if (!status.isSuccess()) {
            handler.sendError(status.code);
            return;
        }
        Bitmap preview = BitmapFactory.decodeFile(status.path);
        new File(status.path).delete();
        ((ImageView) findViewById(R.id.editor_preview)).setImageBitmap(preview);
    }

    private void showSaveDialog() {
        NewPhotoSaveDialog dialog = new NewPhotoSaveDialog();
        dialog.show(getSupportFragmentManager(), SAVE_DIALOG_TAG);
    }

    /** The save dialog's save button: renders the collage into the save folder. */
    public void onSaveClicked(boolean exit) {
        GridRenderTask.RenderStatus status = render(OUTPUT_EDGE, false);
        if (status.isSuccess()) {
            Toast.makeText(this, getString(R.string.editor_saved_to, status.path), Toast.LENGTH_LONG).show();
            if (exit) {
                finish();
            }
        } else {
            handler.sendError(status.code);
        }
    }

    public void onSaveDialogClosed(boolean completed, boolean exitOnSave) {
        if (completed && exitOnSave) {
            finish();
        }
    }

    public HashMap<String, Boolean> getShownPremiumResources() {
        return shownPremiumResources;
    }

    /** Shows a panel fragment in the container (R.id.fragment_popup, R.id.fragment_more_layout). */
    public void showFragment(int containerId, Fragment fragment, String tag) {
        if (checkStateLoss()) return;
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
        currentFragment = fragment;
        setPanelVisible(true);
    }

    /** Shows a dialog panel, or a panel fragment over the collage, by tag. */
    public void showFragment(Fragment fragment, String tag) {
        if (checkStateLoss()) return;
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

    public void removeFragment(String tag) {
        removeFragment(findFragment(tag));
    }

    public void removeFragment(Fragment fragment) {
        if (fragment == null || checkStateLoss()) return;
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        if (fragment == currentFragment) currentFragment = null;
    }

    /** Redraws the collage after a change of ratio, layout or cells. */
    public void refreshGrid() {
        showPreview();
    }

    public void resetGridLayout() {
        showPreview();
    }

    public void refreshLayout(boolean animate, boolean keepSelection) {
        showPreview();
    }

    public void refreshEditor(boolean animate, boolean keepSelection) {
        showPreview();
    }

    /** Replaces the edited photos (e.g. a GIF picked from search); cells are laid out anew. */
    public void updateImages(EditImage[] newImages) {
        selectedImages = newImages;
        assignCells(selectedImages);
    }

    public void updateCustomWidth(int width) {
        customWidth = width;
    }

    /** Switches the photo selection mode (0 all cells) and redraws. */
    public void switchLayoutMode(boolean animate, int mode, boolean keepSelection) {
        ImageContainer.getInstance().setSelectSwitchMode(mode);
        showPreview();
    }

    /** Shows or hides the panel area over the collage. */
    public void setPanelVisible(boolean visible) {
        findViewById(R.id.fragment_popup).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public DoodleView getDoodleView() {
        return doodleView;
    }

    /** A save failed and is retried smaller: the preview's bitmap is let go to free memory. */
    public void prepareSaveRetry() {
        ((ImageView) findViewById(R.id.editor_preview)).setImageDrawable(null);
    }

    /** The user closed the "save failed" dialog: the save is over and the preview comes back. */
    public void onSaveErrorConfirmed() {
        isProcessing = isBusy = false;
        removeFragment(SAVE_DIALOG_TAG);
        showPreview();
    }

    /** Turns the blurred-photo background (background type 2) on at progress, or off. */
    public void applyBackgroundBlur(int progress, boolean on) {
        ImageContainer ic = ImageContainer.getInstance();
        ic.setBlurProgress(progress);
        ic.setIsNoBg(!on);
        ic.setBgType(on ? 2 : 0);
        showPreview();
    }

    /** A layout tried from the layout panel is kept or was put back: editing is unlocked again. */
    public void finishLayoutTrial(boolean refresh) {
        editLocked = false;
        if (refresh) showPreview();
    }

    /** Puts back the collage a draft JSON describes (a cancelled layout trial). */
    public void restoreDraft(String draftJson) {
        Draft draft = Draft.Companion.fromJson(draftJson);
        if (draft.getImages() != null) {
            ImageContainer.getInstance().setImages(draft.getImages());
            updateImages(draft.getImages());
        }
        showPreview();
    }

    /** Puts back what the draft holds beside its photos, its doodles, and redraws the collage. */
    public void applyDraft(EditorLaunchParams params) {
        launchParams = params;
        Draft draft = params.draft;
        if (draft.getDoodle() != null && draft.getDoodle().getDoodleList() != null) {
            doodleView.doodleList.clear();
            doodleView.doodleList.addAll(draft.getDoodle().getDoodleList());
            doodleView.invalidate();
        }
        showPreview();
    }

    /** Plays or pauses the slideshow preview (its ActivityCleaner editor); notify tells its timeline. */
    public void updateSlideshowPlayback(boolean play, boolean notify) {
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
            if (dialog instanceof NewPhotoSaveDialog) {
                ((NewPhotoSaveDialog) dialog).setSavePath(data.getStringExtra("path"));
            }
        }
    }

    private boolean onEditorMessage(Message msg) {
        if (msg.what == MSG_DRAW_ERROR || msg.what == PhotoHandler.MSG_ERROR) {
            Toast.makeText(this, R.string.editor_error_message, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
