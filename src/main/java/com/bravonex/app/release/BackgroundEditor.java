/*
 * Keeps the editing state of a photo collage editor and controls its background: a plain color, a
 * pattern, an image that is tiled, fitted or full frame, a blur of the first photo, or no
 * background at all. It also handles the spacing, aspect ratio and draft-restore steps that depend
 * on the background. Most state lives in the ImageContainer singleton. Each background method
 * writes that singleton first and then mirrors the result onto backgroundView, which
 * initBackground creates as either a GL view or a plain view. Subclasses supply the layout,
 * refresh and selection hooks. The base class calls onGridModeChanged(modeTwo) after spacing
 * changes and uses uiHandler to turn posted message codes into those hook calls. Failures become
 * codes sent to the PhotoHandler messenger.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.ErrorHelper;
import com.bravonex.app.grids.GridManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.draft.Draft;
import com.bravonex.app.release.draft.DraftErrorManager;
import com.bravonex.app.release.gl.GLBackgroundView;
import com.bravonex.app.release.gridtemplate.model.GridTemplate;
import com.bravonex.app.release.ratio.RatioTable;
import com.bravonex.app.release.sticker.wipeout.WipeoutController;
import com.bravonex.app.resources.bg.BackgroundPaths;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.app.watermark.model.WaterMarkSocialItem;
import com.bravonex.baselib.common.BgResources;
import com.bravonex.baselib.common.PatternRegistry;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.provider.ActivityProvider;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.imagelib.blur.BlurLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class BackgroundEditor {

    /**
     * Callbacks to the hosting screen. uiHandler's error cases call onLoadingDismiss only when a
     * listener is set, and setShape calls setLoadingState(false) after a change that crosses shape
     * 0.
     */
    public interface EditorListener {
        Fragment findFragment(String tag);
        void onLoadingDismiss();
        void setLoadingState(boolean isLoading);
    }

    /**
     * The host activity. saveSpacing uses it for private preferences, the blur path casts it to
     * EditorActivity, and restoreDraft needs it to be a FragmentActivity to show the draft error
     * dialog.
     */
    protected Activity activity;
    private ActivityProvider activityProvider;
    private String layoutPackage;
    private GridManager grid;
    private GridTemplate gridTemplate;
    protected PhotoView photoView;
    /**
     * Grid mode codes handed to onGridModeChanged and compared with ImageContainer.getGridMode().
     * Every spacing or background change in this class passes modeTwo.
     */
    protected final int modeOne = 1;
    protected final int modeTwo = 2;
    @Deprecated
    protected final int modeThree = 3;
    protected final int modeFour = 4;
    @Deprecated
    protected final int modeFive = 5;
    protected final int modeSix = 6;
    protected final int modeSeven = 7;
    /**
     * Per-cell layer objects. refreshChildren only runs when this list has as many entries as
     * items. The single-video blur reads the first entry's bitmap as the frame to blur.
     */
    protected final ArrayList<GridImage> layerItems = new ArrayList<>();
    protected GridBackgroundView backgroundView;
    protected ViewGroup container;
    /**
     * The edited images. initBackground only allows a blur background when this has exactly one
     * entry, and updateBlur always blurs items[0].
     */
    public EditImage[] items;
    protected int[] sizes;
    /**
     * Canvas size in pixels, passed to the background view constructors. ensureCanvasSize fills
     * these in from the container when either one is zero or negative.
     */
    protected int canvasWidth;
    protected int canvasHeight;
    protected List<BaseItem> baseItems = new ArrayList<>();
    protected List<DoodleItem> doodles = new ArrayList<>();
    protected int shapeIndex;
    /**
     * Background color value. The pattern and downloaded-resource paths set it to -20 instead of a
     * real color, and randomizeBackground also maps a drawn -1 to -20.
     */
    protected int bgColor;
    /**
     * Pattern selector pair. applyBackgroundResource sets index 0 to 2 for the wallpaper list or 3
     * for the dot list, and index 1 to a position within that list.
     */
    protected int pattenIndex0;
    protected int pattenIndex1;
    protected EditorListener listener;
    protected int screenWidth;
    protected int screenHeight;
    protected DoodleView editorView;
    protected LinearLayout layout_bgshape;
    protected int blurRadius;
    protected EditorActivity.EditorLaunchParams draftData;
    /**
     * Receives the codes posted by this class: 15 before every error or result, 18 and 15 around a
     * shake restore, MSG_ERROR with an error code, and 21 with a result.
     */
    protected PhotoHandler messenger;
    protected float scale = 1;
    /**
     * Starts true. applyLayoutPackage sets it to false when a new layout is chosen; subclasses are
     * the ones that read it.
     */
    protected boolean updating = true;
    protected boolean isLayoutReady;
    protected boolean cutOutMode;
    private BlurLoader blurLoader = new BlurLoader();
    protected WipeoutController wipeoutHelper;
    protected RelativeLayout rootLayout;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the editor. That is normally the UI thread, which the hooks and view calls below
     * require.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1, 2, 4, 6 and 7 call the matching hook, with 2 passing arg1 and arg2 as
            // position and extra. 8212 is a background refresh that asks for the cut-out, and 8214
            // is another route to onErrorCode.
            switch (msg.what) {
                case 1:
                    onRefresh();
                    break;
                case 2:
                    onItemSelected(msg.arg1, msg.arg2);
                    break;
                case 4:
                    onBackgroundRefreshed(false, false);
                    break;
                case 6:
                    onPreviewRefresh();
                    break;
                case 7:
                    onErrorCode(msg.arg1);
                    break;
                // Codes 700, 701 and 703 differ only in the ErrorHelper style used for msg.obj,
                // which must be a String. Each first sends 15 to the messenger and dismisses
                // loading.
                case 700:
                    messenger.sendEmptyMessage(15);
                    if (listener != null) {
                        listener.onLoadingDismiss();
                    }
                    ErrorHelper.showErrorMessage(activity, (String)msg.obj);
                    break;
                case 701:
                    messenger.sendEmptyMessage(15);
                    if (listener != null) {
                        listener.onLoadingDismiss();
                    }
                    ErrorHelper.showNoticeMessage(activity, (String)msg.obj);
                    break;
                // Unlike its neighbours, this case shows the default error without dismissing the
                // listener's loading state.
                case 702:
                    messenger.sendEmptyMessage(15);
                    ErrorHelper.showDefaultError(activity);
                    break;
                case 703:
                    messenger.sendEmptyMessage(15);
                    if (listener != null) {
                        listener.onLoadingDismiss();
                    }
                    ErrorHelper.showWarningMessage(activity, (String)msg.obj);
                    break;
                case 8212:
                    onBackgroundRefreshed(false, true);
                    break;
                case 8213:
                    onRefreshRequested();
                    break;
                case 8214:
                    onErrorCode(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * activityProvider is set only when the activity implements ActivityProvider. Otherwise
     * getSettings returns null.
     */
    public BackgroundEditor(Activity activity) {
        this.activity = activity;
        if (activity instanceof ActivityProvider) {
            this.activityProvider = (ActivityProvider) activity;
        }
    }

    public IabPurchaseState getSettings() {
        return activityProvider != null ? activityProvider.getIabState() : null;
    }

    public abstract void onModeChanged(int mode, boolean enabled);

    public abstract void attachListeners(RelativeLayout layout, View.OnTouchListener touchListener, View.OnClickListener clickListener);

    /**
     * Called with (false, false) for uiHandler code 4 and (false, true) for 8212. The base class
     * does nothing here.
     */
    public void onBackgroundRefreshed(boolean isNoBgNeeded, boolean isCutOutNeeded) {
    }

    /**
     * Returns the same id that isDefaultLayout treats as a default layout, whatever isRandomMode
     * is.
     */
    public String getDefaultLayoutPackage(boolean isRandomMode) {
        return "DEFAULT_LAYOUT_PKG";
    }

    public abstract void onSizeChanged(int width, int height);

    public abstract void onGridModeChanged(int gridMode);

    public abstract void onItemSelected(int position, int extra);

    public abstract void onRefresh();

    public void onLayoutPositionChanged(int x, int y) {
    }

    public void onBlurChanged(boolean isBlurEnabled) {
    }

    public abstract void onLayoutReady();

    public void onErrorCode(int pErrorCode) {
    }

    public abstract void onReleaseResources();

    public void onRefreshRequested() {
    }

    public void onPreviewRefresh() {
    }

    public void onPrepare() {
    }

    public void onFinish() {
    }

    public void onClear() {
    }

    public boolean isTouchBlocked() {
        return false;
    }

    public String getLayoutPackage() {
        return this.layoutPackage;
    }

    public void setLayoutPackage(String layoutPackage) {
        this.layoutPackage = layoutPackage;
    }

    public GridManager getGrid() {
        return this.grid;
    }

    public void setGrid(GridManager grid) {
        this.grid = grid;
    }

    public void setWipeoutHelper(WipeoutController helper) {
        this.wipeoutHelper = helper;
    }

    public void setListener(EditorListener listener) {
        this.listener = listener;
    }

    /**
     * 1: the spacing around the collage changed (the meme panel's top/bottom space) and is laid out
     * again; 2: the change is done and the whole collage is refreshed.
     */
    public void refresh(int what) {
        if (what == 1) {
            this.updateSpacing();
        } else if (what == 2) {
            this.onRefresh();
        }
    }

    /** Plays or pauses the grid's video cells (video-grid mode); a tap of the user (fromUser) and a panel's own pause act alike. */
    public void setPlayMode(boolean play, boolean fromUser) {
        if (this.rootLayout == null) {
            return;
        }
        for (int i = 0; i < this.rootLayout.getChildCount(); ++i) {
            View view = this.rootLayout.getChildAt(i);
            if (view instanceof GridVideoView) {
                if (play) {
                    ((GridVideoView) view).startPlayer();
                } else {
                    ((GridVideoView) view).pausePlayer();
                }
            }
        }
    }

    public void refreshChildren() {
        // Needs items and layerItems to be the same length, so it does nothing while the layers
        // are still being built.
        if (this.items != null && this.rootLayout != null && this.layerItems.size() == this.items.length) {
            for(int i = 0; i < this.items.length; ++i) {
                // child views are identified by 1-based ids
                View view = this.rootLayout.findViewById(i + 1);
                if (view instanceof GridController) {
                    ((GridController)view).refresh();
                }

                if (view instanceof AnimatedGifView) {
                    ((AnimatedGifView)view).refresh();
                }
            }
        }

    }

    /**
     * Resets the layout-dependent state in ImageContainer so that the new package starts fresh.
     * This clears saved items, the template name, random indexes, saved spacing and grid mode, and
     * resets the images while keeping their mirroring.
     */
    public void applyLayoutPackage(String packageName, boolean isRandom) {
        this.updating = false;
        ImageContainer container = ImageContainer.getInstance();
        // A single-image edit in grid mode two goes back to scale 1 and proportion 0 before the
        // new layout applies.
        if (AppConfig.mode == EditorActivity.MODE_SINGLE && container.getGridMode() == modeTwo) {
            container.setScale(1.0F);
            container.setProportion(0);
        }

        container.setCurrentTemplateName((String)null);
        container.setRandomIndexList(null);
        container.setSavedItems((List)null);
        container.setLayoutResized(false);
        container.resetImagesWithoutMirror();
        container.setGridMode(0);
        container.setOuter_spaceSaved(0.0F);
        container.setInner_spaceSaved(0.0F);
        container.setCorner_radiousSaved(0.0F);
        // In mode 4 the live spacing and corner radius are also zeroed, not just their saved
        // copies.
        if (AppConfig.mode == 4) {
            container.setOuter_space(0.0F);
            container.setInner_space(0.0F);
            container.setCorner_radious(0.0F);
        }

        container.setLayoutPackageIndex(packageName);
        container.setRandomMode(isRandom);
        // Only a layout picked by hand is remembered as the saved index. A random pick changes the
        // current layout but not the saved one.
        if (!isRandom) {
            container.setLayoutIndexSaved(packageName);
        }

        this.setLayoutPackage(packageName);
    }

    /**
     * In slideshow mode, turning no-background on does not go to backgroundView. It applies color
     * -1 and rebuilds the grid. Turning it off does nothing beyond storing the flag.
     * applyBackgroundColor calls back here with false, so that call ends at once.
     */
    public void applyNoBackground(boolean isNoBg) {
        ImageContainer.getInstance().setIsNoBg(isNoBg);
        if (AppConfig.mode == EditorActivity.MODE_SLIDESHOW) {
            if (isNoBg) {
                this.applyBackgroundColor(-1);
                this.onGridModeChanged(modeTwo);
            }
        } else if (this.backgroundView != null) {
            this.backgroundView.setNoBg(isNoBg);
            this.backgroundView.resetState();
        }

    }

    /**
     * Builds backgroundView for the current items and canvas, then applies the background that
     * ImageContainer or the draft calls for. Types are 1 for color or pattern, 2 for blur, 3 for a
     * fitted image, 4 for a tiled image and 5 for a full-frame image.
     */
    protected void initBackground() {
        boolean isCutoutMode = ImageContainer.getInstance().isCutOut();
        int bgType = ImageContainer.getInstance().getBgType();
        this.ensureCanvasSize();
        // The size must be known before the view is built, because both constructors take
        // canvasWidth and canvasHeight.
        if (BitmapPool.needsGlView(this.items)) {
            this.backgroundView = new GLBackgroundView(this.activity, this.canvasWidth, this.canvasHeight, new GLBackgroundView.BackgroundCallback() {
                // The GL view applies no-background and shape only once it reports its size. The
                // plain view below gets them right away.
                public void onSized(int width, int height) {
                    BackgroundEditor.this.backgroundView.setNoBg(isCutoutMode || ImageContainer.getInstance().isNoBg());
                    BackgroundEditor.this.backgroundView.setShapeIndex(BackgroundEditor.this.shapeIndex);
                    BackgroundEditor.this.backgroundView.resetState();
                }

                public void onChanged() {
                }

                public void onReady() {
                }
            });
        } else {
            this.backgroundView = new PlainBackgroundView(this.activity, this.canvasWidth, this.canvasHeight);
            this.backgroundView.setNoBg(isCutoutMode || ImageContainer.getInstance().isNoBg());
            this.backgroundView.setShapeIndex(this.shapeIndex);
        }

        boolean isSingleVideo = VideoGridUtils.isSingleVideoOnly();
        boolean isChooseBackgroundImage = ImageContainer.getInstance().isBgChooseImage();
        // A single video with the blur preference on is shown blurred by default. This holds only
        // when no background image was chosen, there is no template, and the layout is a default
        // one that is not a basic grid.
        if (isSingleVideo && AppPreferences.getInstance().isBgBlurSingleVideoShow() && !isChooseBackgroundImage && !this.hasGridTemplate() && !this.isBasicGridLayout(this.getLayoutPackage()) && this.isDefaultLayout(this.getLayoutPackage())) {
            bgType = 2;
        }

        // A draft's saved background type takes priority over the container and over the
        // single-video default.
        if (this.draftData != null && this.draftData.draft.getBackground() != null) {
            bgType = this.draftData.draft.getBackground().getBgType();
        }

        if (bgType == 1) {
            this.backgroundView.setBackgroundType(1);
            this.backgroundView.setBackgroundStyle(true, this.shapeIndex, this.bgColor, this.pattenIndex0, this.pattenIndex1);
        } else {
            String path = ImageContainer.getInstance().getBgPath();
            boolean ready = false;

            // An image path counts only if BitmapPool already holds it. Otherwise the path and its
            // source are cleared and the color style is used instead.
            if (path != null) {
                if (BitmapPool.getInstance().isCached(path)) {
                    ready = true;
                } else {
                    ImageContainer.getInstance().setBgPath((String)null);
                    ImageContainer.getInstance().setBgPathSrc((String)null);
                    ready = false;
                }
            }
            // This also runs for type 2, so the view has an image or color background to fall back
            // on if the blur step below stops early.
            applyBackgroundPath(path, ready);

            if (bgType == 2) {
                // Blur needs exactly one real image. With several images, or a dummy one, the view
                // goes back to its last background type.
                if (this.items.length != 1 || ImageContainer.getInstance().isDummyImage()) {
                    this.backgroundView.setBackgroundType(this.backgroundView.getLastBackgroundType());
                    return;
                }

                this.backgroundView.setBackgroundType(2);
                if (this.activity != null) {
                    // For a single video whose first frame bitmap is not loaded yet, the view is
                    // left set to type 2 without a blur bitmap.
                    if (isSingleVideo && this.layerItems.size() > 0 && this.layerItems.get(0) != null && this.layerItems.get(0).bitmap == null) {
                        return;
                    }

                    // A single video on a basic or non-default layout gets the image or color
                    // background again instead of a blur.
                    if (isSingleVideo) {
                        if (!isBasicGridLayout(this.getLayoutPackage()) && isDefaultLayout(this.getLayoutPackage())) {
                            ((EditorActivity)this.activity).applyBackgroundBlur(ImageContainer.getInstance().getBlurProgress(), true);
                        } else {
                            applyBackgroundPath(path, ready);
                        }
                    } else {
                        ((EditorActivity)this.activity).applyBackgroundBlur(ImageContainer.getInstance().getBlurProgress(), true);
                    }
                }
            }
        }
    }

    /**
     * When ready, the full-frame flag wins over the repeat flag. For example, full frame with
     * repeat also set still gives type 5 without tiling. When not ready, the color or pattern
     * style is used.
     */
    private void applyBackgroundPath(String path, boolean ready){
        if(ready) {
            if (ImageContainer.getInstance().isFullFrameBg()) {
                this.backgroundView.applyBackground(path, false);
                this.backgroundView.setBackgroundType(5);
            }else if (ImageContainer.getInstance().isBgRepeat()) {
                this.backgroundView.applyBackground(path, true);
                this.backgroundView.setBackgroundType(4);
            } else {
                this.backgroundView.applyBackground(path, false);
                this.backgroundView.setBackgroundType(3);
            }
        } else {
            this.backgroundView.setBackgroundType(1);
            this.backgroundView.setBackgroundStyle(true, this.shapeIndex, this.bgColor, this.pattenIndex0, this.pattenIndex1);
        }
    }

    /**
     * Sets a solid color: it clears cut-out, the background path and repeat, and sets background
     * id 3. It always calls updateSpacing, even when backgroundView does not exist yet. An
     * OutOfMemoryError is turned into error code 181.
     */
    public void applyBackgroundColor(int color) {
        try {
            this.applyNoBackground(false);
            ImageContainer.getInstance().setCutOut(false);
            this.bgColor = color;
            ImageContainer.getInstance().setBgColor(this.bgColor);
            ImageContainer.getInstance().setBgPath((String)null);
            ImageContainer.getInstance().setBgRepeat(false);
            ImageContainer.getInstance().setBackgroundId(3);
            if (this.backgroundView != null) {
                AppConfig.dirtyFlag = false;
                this.backgroundView.setBackgroundType(1);
                this.backgroundView.setBackgroundStyle(true, this.shapeIndex, this.bgColor, this.pattenIndex0, this.pattenIndex1);
                // In slideshow mode the background is rebuilt through the grid, after the subclass
                // clears its activity state if it implements ActivityCleaner. Other modes only
                // reset the view.
                if (AppConfig.mode == EditorActivity.MODE_SLIDESHOW) {
                    if (this instanceof ActivityCleaner) {
                        ((ActivityCleaner)this).cleanActivity();
                    }

                    this.onGridModeChanged(modeTwo);
                } else {
                    this.backgroundView.resetState();
                }
            }

            this.updateSpacing();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            this.postErrorCode(181);
        }

    }

    /**
     * background_type 1 gives a full-frame image (view type 5). Any other value gives a tiled
     * image (type 4). If backgroundView is null, only the no-background flag is cleared; the path
     * and spacing stay as they were.
     */
    public void applyBackgroundImage(String path, int background_type) {
        this.applyNoBackground(false);
        if (this.backgroundView != null) {
            AppConfig.dirtyFlag = false;
            ImageContainer.getInstance().setCutOut(false);
            ImageContainer.getInstance().setBgPath(path);
            if (background_type != 1) {
                ImageContainer.getInstance().setBgRepeat(true);
                ImageContainer.getInstance().setFullFrameBg(false);
                this.backgroundView.applyBackground(path, true);
                this.backgroundView.setBackgroundType(4);
            } else {
                ImageContainer.getInstance().setBgRepeat(false);
                ImageContainer.getInstance().setFullFrameBg(true);
                this.backgroundView.applyBackground(path, false);
                this.backgroundView.setBackgroundType(5);
            }

            if (AppConfig.mode == EditorActivity.MODE_SLIDESHOW) {
                if (this instanceof ActivityCleaner) {
                    ((ActivityCleaner)this).cleanActivity();
                }

                this.onGridModeChanged(modeTwo);
            } else {
                this.backgroundView.resetState();
            }

            this.updateSpacing();
        }
    }

    /**
     * Stores the pattern pair with bgColor -20. Only pattern kinds 2 and 3 set a background id (5
     * and 6), so any other kind keeps the previous id. An OutOfMemoryError becomes code 182.
     */
    public void applyPatternBackground(int patternIndex_0, int patternIndex_1) {
        try {
            this.applyNoBackground(false);

            ImageContainer.getInstance().setCutOut(false);
            ImageContainer.getInstance().setBgPath((String)null);
            ImageContainer.getInstance().setBgRepeat(false);
            this.pattenIndex0 = patternIndex_0;
            this.pattenIndex1 = patternIndex_1;
            this.bgColor = -20;
            ImageContainer.getInstance().setBgColor(this.bgColor);
            ImageContainer.getInstance().setBgPattenIndex0(patternIndex_0);
            ImageContainer.getInstance().setBgPattenIndex1(patternIndex_1);

            if(patternIndex_0 == 2) {
                ImageContainer.getInstance().setBackgroundId(5);
            }else if(patternIndex_0 == 3) {
                ImageContainer.getInstance().setBackgroundId(6);
            }

            if (this.backgroundView != null) {
                AppConfig.dirtyFlag = false;
                this.backgroundView.setBackgroundStyle(true, this.shapeIndex, this.bgColor, patternIndex_0, patternIndex_1);
                this.backgroundView.setBackgroundType(1);
                if (AppConfig.mode == EditorActivity.MODE_SLIDESHOW) {
                    if (this instanceof ActivityCleaner) {
                        ((ActivityCleaner)this).cleanActivity();
                    }

                    this.onGridModeChanged(modeTwo);
                } else {
                    this.backgroundView.resetState();
                }
            }

            this.updateSpacing();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            this.postErrorCode(182);
        }

    }

    /**
     * Changing to or from shape 0 also resets the outer spacing and ends the loading state. Other
     * shape changes only reset the view. The style is applied with false as its first argument,
     * unlike the color paths. An OutOfMemoryError becomes code 183.
     */
    public void setShape(int shape) {
        try {
            ImageContainer.getInstance().setCutOut(false);
            this.applyNoBackground(false);
            boolean show_loading = false;
            if (this.shapeIndex != shape) {
                if (this.shapeIndex == 0 || shape == 0) {
                    show_loading = true;
                }
            }

            this.shapeIndex = shape;
            if (this.backgroundView != null) {
                this.backgroundView.setBackgroundStyle(false, this.shapeIndex, this.bgColor, this.pattenIndex0, this.pattenIndex1);
            }

            ImageContainer.getInstance().setBgShapeIndex(shape);
            this.updateSpacing();
            if (show_loading) {
                // A single image with no outer space gets 0 for shape 0 or 1.45 for a shape, and
                // this value is not saved. Otherwise shape 0 gives 0 for one image or 0.64 for
                // several, and any shape gives 1.45, all saved.
                if (this.items != null && this.items.length == 1 && ImageContainer.getInstance().getOuter_space() <= 0.0F) {
                    if (shape == 0) {
                        ImageContainer.getInstance().setOuter_space(0.0F);
                    } else {
                        ImageContainer.getInstance().setOuter_space(1.45F);
                    }
                } else {
                    if (shape == 0) {
                        if (this.items.length == 1) {
                            ImageContainer.getInstance().setOuter_space(0.0F);
                            this.saveSpacing(AppConfig.getOuterSpaceKey(), 0.0F);
                        } else {
                            ImageContainer.getInstance().setOuter_space(0.64F);
                            this.saveSpacing(AppConfig.getOuterSpaceKey(), 0.64F);
                        }
                    } else {
                        ImageContainer.getInstance().setOuter_space(1.45F);
                        this.saveSpacing(AppConfig.getOuterSpaceKey(), 1.45F);
                    }
                }

                this.listener.setLoadingState(false);
            } else if (this.backgroundView != null) {
                this.backgroundView.resetState();
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            this.postErrorCode(183);
        }
    }

    /**
     * Saves the current background into the shake fields first, so restoreShakeState can undo it.
     * Then it picks a random color or downloaded resource. An OutOfMemoryError becomes code 184.
     */
    public void randomizeBackground() {
        try {
            ImageContainer.getInstance().setCutOut(false);
            ImageContainer container = ImageContainer.getInstance();
            container.setShakeSavedBgType(container.getBgType());
            container.setShakeSavedBgPath(container.getBgPath());
            container.setShakeSavedBgRepeat(container.isBgRepeat());
            container.setShakeSavedBgColorPos(this.bgColor);
            container.setShakeSavedPattenIndex0(this.pattenIndex0);
            container.setShakeSavedPattenIndex1(this.pattenIndex1);
            this.applyNoBackground(false);
            Random rand = new Random();
            // Half of the picks are a solid color from BgResources.colors drawn with shape 0. For
            // example, a drawn -1 is stored as -20.
            if (rand.nextInt(2) == 0) {
                int index = rand.nextInt(BgResources.colors.length);
                int bg_color = BgResources.colors[index];
                if (bg_color == -1) {
                    bg_color = -20;
                }

                this.bgColor = bg_color;
                container.setBgColor(this.bgColor);
                container.setBackgroundId(3);
                this.backgroundView.setBackgroundType(1);
                this.backgroundView.setBackgroundStyle(true, 0, this.bgColor, this.pattenIndex0, this.pattenIndex1);
                this.backgroundView.resetState();
            } else if (BackgroundResourcesManager.getInstance().getCachedList() != null) {
                this.applyBackgroundResource(BackgroundResourcesManager.getInstance().getCachedList());
            } else {
                BackgroundResourcesManager.getInstance().fetchResources(2, 0, 20, true, BackgroundResourcesList.class, new ResourceCallback2<BackgroundResourcesList>() {
                    public void onSuccess(final BackgroundResourcesList pList) {
                        if (BackgroundEditor.this.backgroundView != null) {
                            // The callback may arrive off the UI thread, so the pick is posted to
                            // backgroundView. If the view is gone by then, the list is neither
                            // applied nor cached.
                            BackgroundEditor.this.backgroundView.post(new Runnable() {
                                public void run() {
                                    BackgroundEditor.this.applyBackgroundResource(pList);
                                    BackgroundResourcesManager.getInstance().setCachedList(pList);
                                }
                            });
                        }

                    }

                    // A failed fetch leaves the background as it was, with no error shown.
                    public void onError(int code, Exception e) {
                    }

                    public void onFinish() {
                    }
                });
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            this.postErrorCode(184);
        }
    }

    /**
     * Picks from entries whose archieveState is 2 or 3. An empty filtered list leaves the
     * background as it is.
     */
    private void applyBackgroundResource(BackgroundResourcesList list) {
        BackgroundResourcesList valid_list = new BackgroundResourcesList();
        Random rand = new Random();

        for (BackgroundResourcesInfo info : list) {
            if (info.archieveState == 2 || info.archieveState == 3) {
                valid_list.add(info);
            }
        }

        if (valid_list.isEmpty()) {
            return;
        }
        // Every resource pick stores bgColor -20, whether it turns out to be a pattern or an
        // image.
        this.bgColor = -20;
        ImageContainer.getInstance().setBgColor(this.bgColor);
        BackgroundResourcesInfo info = valid_list.get(rand.nextInt(valid_list.size()));
        // Two package names stand for the built-in pattern sets. bg_p1 picks a random wallpaper
        // (kind 2, id 5) and bg_p2 a random dot pattern (kind 3, id 6), both drawn with shape 0.
        if ("bg_p1".equals(info.packageName)) {
            this.pattenIndex0 = 2;
            this.pattenIndex1 = rand.nextInt(PatternRegistry.Companion.getWallpaperList().length);
            ImageContainer.getInstance().setBgPattenIndex0(this.pattenIndex0);
            ImageContainer.getInstance().setBgPattenIndex1(this.pattenIndex1);
            ImageContainer.getInstance().setBackgroundId(5);
            this.backgroundView.setBackgroundType(1);
            this.backgroundView.setBackgroundStyle(true, 0, this.bgColor, this.pattenIndex0, this.pattenIndex1);
            this.backgroundView.resetState();
        } else if ("bg_p2".equals(info.packageName)) {
            this.pattenIndex0 = 3;
            this.pattenIndex1 = rand.nextInt(PatternRegistry.Companion.getDotList().length);
            ImageContainer.getInstance().setBgPattenIndex0(this.pattenIndex0);
            ImageContainer.getInstance().setBgPattenIndex1(this.pattenIndex1);
            ImageContainer.getInstance().setBackgroundId(6);
            this.backgroundView.setBackgroundType(1);
            this.backgroundView.setBackgroundStyle(true, 0, this.bgColor, this.pattenIndex0, this.pattenIndex1);
            this.backgroundView.resetState();
        } else {
            // Any other package gives one random file from its archive list, joined to the package
            // directory and shown tiled as type 4.
            int index = rand.nextInt(info.archivesContent.length);
            String path = BackgroundPaths.getPackageDir(info.packageName) + info.archivesContent[index];
            ImageContainer.getInstance().setBgPath(path);

            // The resource id must parse as an integer. If it does not, the stack trace is printed
            // and the paid flag is not updated either, because both calls share this try block.
            try {
                ImageContainer.getInstance().setBackgroundId(Integer.valueOf(info.id));
                ImageContainer.getInstance().setIsPaidBackground(ResourceLockUtils.isIapResource(info));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            this.backgroundView.setBackgroundType(4);
            this.backgroundView.applyBackground(path, true);
            this.backgroundView.resetState();
        }

    }

    /**
     * Saves the layout, random mode, outer space and each non-null layer's grid configuration so
     * that a shake can be undone. It does nothing when there are no layers, and it keeps the
     * previous saved items if every layer is null.
     */
    protected void saveShakeItems() {
        if (this.layerItems != null && this.layerItems.size() != 0) {
            ImageContainer container = ImageContainer.getInstance();
            container.setShakeSavedLayoutIndex(this.getLayoutPackage());
            container.setShakeSavedRandomMode(container.getRandomMode());
            container.setShakeSavedOutSpace(container.getOuter_space());
            List<GridShape> shapes = new ArrayList<>();

            for (GridImage item : this.layerItems) {
                if (item != null) {
                    shapes.add(item.gridConfig);
                }
            }

            if (shapes.size() > 0) {
                ImageContainer.getInstance().setShakeSavedItems(shapes);
            }

        }
    }

    /**
     * Undoes randomizeBackground using the fields it saved. Saved types 3, 4 and 5 are image
     * backgrounds and are reapplied from the saved path. Any other type restores the saved color
     * and pattern with shape 0.
     */
    protected void restoreShakeState() {
        ImageContainer container = ImageContainer.getInstance();
        boolean show_loading = false;
        int typeBg = container.getShakeSavedBgType();
        boolean isBG;

        switch (typeBg) {
            case 3:
                isBG = true;
                break;
            case 4:
                isBG = true;
                break;
            case 5:
                isBG = true;
                break;
            default:
                isBG = false;
        }

        if (isBG) {
            show_loading = true;
        }

        // The image restore is wrapped in messenger codes 18 and 15 and marks the view as not
        // shaped. It uses the container's current full-frame flag, because no saved copy of it
        // exists.
        if (show_loading) {
            this.messenger.sendEmptyMessage(18);
            this.backgroundView.setIsNotShape(true);
            if (ImageContainer.getInstance().isShakeSavedBgRepeat()) {
                ImageContainer.getInstance().setBgRepeat(true);
                this.backgroundView.applyBackground(container.getShakeSavedBgPath(), true);
                this.backgroundView.setBackgroundType(4);
            } else {
                ImageContainer.getInstance().setBgRepeat(false);
                this.backgroundView.applyBackground(container.getShakeSavedBgPath(), false);
                if(ImageContainer.getInstance().isFullFrameBg()) {
                    this.backgroundView.setBackgroundType(5);
                }else {
                    this.backgroundView.setBackgroundType(3);
                }
            }

            this.backgroundView.resetState();
            this.messenger.sendEmptyMessage(15);
        } else {
            this.bgColor = container.getShakeSavedBgColorPos();
            this.pattenIndex0 = container.getShakeSavedPattenIndex0();
            this.pattenIndex1 = container.getShakeSavedPattenIndex1();
            container.setBgColor(this.bgColor);
            container.setBgPattenIndex0(this.pattenIndex0);
            container.setBgPattenIndex1(this.pattenIndex1);
            this.backgroundView.setBackgroundType(1);
            this.backgroundView.setBackgroundStyle(true, 0, this.bgColor, this.pattenIndex0, this.pattenIndex1);
            this.backgroundView.resetState();
        }

    }

    /**
     * Only acts when both the inner and outer space are zero or below; the mode decides the
     * defaults. Mode 4 returns without rebuilding. Every other mode ends with
     * onGridModeChanged(modeTwo), even mode 6 when it leaves the outer space at 0.
     */
    protected void updateSpacing() {
        if (ImageContainer.getInstance().getInner_space() <= 0.0F && ImageContainer.getInstance().getOuter_space() <= 0.0F) {
            switch (AppConfig.mode) {
                case 4:
                    return;
                // In mode 5 a shape, or grid mode two, gives outer space 1.45, and otherwise 0.
                // Modes 5, 6, 9 and 15 only change the live value and do not save it.
                case 5:
                    if (ImageContainer.getInstance().getGridMode() != modeTwo && this.shapeIndex == 0) {
                        ImageContainer.getInstance().setOuter_space(0.0F);
                    } else {
                        ImageContainer.getInstance().setOuter_space(1.45F);
                    }
                    break;
                case 6:
                    if (ImageContainer.getInstance().isFitVideoEdit()) {
                        ImageContainer.getInstance().setOuter_space(1.45F);
                    }
                    break;
                case 9:
                    if (ImageContainer.getInstance().isFitVideoEdit()) {
                        ImageContainer.getInstance().setOuter_space(1.45F);
                    } else {
                        ImageContainer.getInstance().setOuter_space(0.0F);
                    }
                    break;
                case 15:
                    ImageContainer.getInstance().setOuter_space(0.0F);
                    break;
                default:
                    // In the default modes with a grid mode other than 4, a shape gives outer 1.45
                    // and no shape gives 0.64, and the inner space is 0.64. All of these are
                    // saved. In grid mode 4 nothing is set, but the grid is still rebuilt.
                    if (ImageContainer.getInstance().getGridMode() != 4) {
                        if (this.shapeIndex != 0) {
                            ImageContainer.getInstance().setOuter_space(1.45F);
                            this.saveSpacing(AppConfig.getOuterSpaceKey(), 1.45F);
                        } else {
                            ImageContainer.getInstance().setOuter_space(0.64F);
                            this.saveSpacing(AppConfig.getOuterSpaceKey(), 0.64F);
                        }

                        ImageContainer.getInstance().setInner_space(0.64F);
                        this.saveSpacing(AppConfig.getInnerSpaceKey(), 0.64F);
                    }
            }

            this.onGridModeChanged(modeTwo);
        }
    }

    /**
     * Writes the value to the activity's private preferences. The write is skipped in modes 9 and
     * 10. It is also skipped when all of these hold: a grid exists, the scale is exactly 1, there
     * is exactly one item, and the layout index is 0. For example, a single photo at scale 1 on
     * layout 0 is not saved.
     */
    private void saveSpacing(String key, float value) {
        if (this.grid == null || ImageContainer.getInstance().getScale() != 1.0F || this.items == null || this.items.length != 1 || this.grid.getLayoutIndex(this.getLayoutPackage()) != 0) {
            if (AppConfig.mode != 9 && AppConfig.mode != 10) {
                this.activity.getPreferences(0).edit().putFloat(key, value).apply();
            }
        }
    }


    /**
     * Sends 15 before the error message, as every error path in uiHandler does.
     */
    public void postErrorCode(int code) {
        this.messenger.sendEmptyMessage(15);
        Message msg = Message.obtain();
        msg.what = PhotoHandler.MSG_ERROR;
        msg.arg1 = code;
        this.messenger.sendMessage(msg);
    }

    /**
     * Message 21 carries the result in arg1 and the text in obj.
     */
    public void postResultMessage(int result, String message) {
        this.messenger.sendEmptyMessage(15);
        Message msg = Message.obtain();
        msg.what = 21;
        msg.arg1 = result;
        msg.obj = message;
        this.messenger.sendMessage(msg);
    }

    public void releaseBlurLoader() {
        if (this.blurLoader != null) {
            this.blurLoader.cancel();
        }
    }

    /**
     * Blurs items[0], preferring its filtered path. For a single video it also passes the first
     * layer's frame bitmap. When blur is off, it reapplies the view's last non-blur background
     * before releasing the view.
     */
    public void updateBlur(boolean blur) {
        boolean isSingleVideo = VideoGridUtils.isSingleVideoOnly();
        if (blur) {
            // The radius grows in steps of five progress points. For example, progress 0 gives
            // radius 1 and progress 50 gives 11.
            int radius = ImageContainer.getInstance().getBlurProgress() / 5 + 1;
            String path = this.items[0].getFilterPath() != null ? this.items[0].getFilterPath() : this.items[0].path;
            Bitmap bitmap = null;
            if (isSingleVideo && this.layerItems.size() > 0) {
                bitmap = this.layerItems.get(0).bitmap;
            }

            this.blurLoader.load(path, bitmap, radius, new BlurLoader.BlurCallback() {
                public void onBlurred(Bitmap bitmap) {
                    BackgroundEditor.this.backgroundView.setBlurBitmap(bitmap);
                    BackgroundEditor.this.backgroundView.setBackgroundType(2);
                    BackgroundEditor.this.backgroundView.resetState();
                }
            });
        } else {
            // Type 1 reapplies the color or pattern style. Types 3 and 5 reapply the stored path
            // untiled and type 4 tiled. Type 2 or any other type reapplies nothing before the
            // release.
            switch (this.backgroundView.getLastBackgroundType()) {
                case 1:
                    this.backgroundView.setBackgroundStyle(true, this.shapeIndex, this.bgColor, this.pattenIndex0, this.pattenIndex1);
                    break;
                case 2:
                default:
                    break;
                case 3:
                    this.backgroundView.applyBackground(ImageContainer.getInstance().getBgPath(), false);
                    break;
                case 4:
                    this.backgroundView.applyBackground(ImageContainer.getInstance().getBgPath(), true);
                    break;
                case 5:
                    this.backgroundView.applyBackground(ImageContainer.getInstance().getBgPath(), false);
            }

            this.backgroundView.release();
            this.backgroundView.resetState();
        }

        // Only a single-video edit stores the blur choice, which initBackground later reads to
        // decide on the default blur.
        if (isSingleVideo) {
            AppPreferences.getInstance().setBgBlurSingleVideoShow(blur);
        }
    }

    /**
     * Returns 20dp converted to pixels for the current display.
     */
    protected float getDefaultPadding() {
        return this.activity.getResources().getDimension(R.dimen.cloudlib_dp20);
    }

    public GridTemplate getGridTemplate() {
        return this.gridTemplate;
    }

    public void setGridTemplate(GridTemplate gridTemplate) {
        this.gridTemplate = gridTemplate;
    }

    public boolean hasGridTemplate() {
        return this.gridTemplate != null;
    }

    /**
     * Sets scale, proportion and free-full in ImageContainer for a ratio mode, and clears any
     * custom ratio. An unknown mode (no RatioTable entry) changes nothing.
     */
    public void updateRatio(Context context, int ratioMode) {
        float deviceDimens;
        boolean isFree = true;
        float scale;
        // ratio mode 1 fits the ratio to the screen space below the title bar
        if (ratioMode == 1) {
            int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            // Width and height are swapped if needed so the ratio is always the short side over
            // the height left below the title, whatever the orientation.
            if (heightPixels < widthPixels) {
                int swap = widthPixels;
                widthPixels = heightPixels;
                heightPixels = swap;
            }
            deviceDimens = widthPixels / (heightPixels - context.getResources().getDimension(R.dimen.image_merger_title_height) - AppConfig.titleOffset);
        } else {
            deviceDimens = 0.0F;
        }

        AspectRatio ratioInfo = RatioTable.getRatioInfo(ratioMode);
        if (ratioInfo == null) {
            return;
        }

        if (ratioMode == 1) {
            // Rounds the screen ratio up to the next value in the ladder. For example, 1080x1920
            // with a 144px title and no offset gives 1080/1776 = 0.608, which becomes 0.6666667.
            // 1080x2340 gives 0.492, which falls to the bottom step 0.5235602.
            if (0.8F < deviceDimens && deviceDimens <= 1.0F) {
                scale = 1.0F;
            } else if (0.75F < deviceDimens && deviceDimens <= 0.8F) {
                scale = 0.8F;
            } else if (0.71428573F < deviceDimens && deviceDimens <= 0.75F) {
                scale = 0.75F;
            } else if (0.6666667F < deviceDimens && deviceDimens <= 0.71428573F) {
                scale = 0.71428573F;
            } else if (0.6F < deviceDimens && deviceDimens <= 0.6666667F) {
                scale = 0.6666667F;
            } else if (0.5625F < deviceDimens && deviceDimens <= 0.6F) {
                scale = 0.6F;
            } else if (0.5235602F < deviceDimens && deviceDimens <= 0.5625F) {
                scale = 0.5625F;
            } else {
                if (deviceDimens <= 0.5235602F) {
                    scale = 0.5235602F;
                } else {
                    scale = 1.0F;
                }
            }
        } else {
            // Mode 20 keeps the current scale. Other fixed modes use the table's width divided by
            // its height, and all of them turn free-full off.
            scale = ratioMode == 20 ? ImageContainer.getInstance().getScale() : ratioInfo.width / ratioInfo.height;
            isFree = false;
        }

        ImageContainer.getInstance().setFreeFull(isFree);
        ImageContainer.getInstance().setScale(scale);
        ImageContainer.getInstance().setProportion(ratioMode);
        ImageContainer.getInstance().setCustomRatio(null);
    }

    /**
     * Only social watermark items with stored background info at this index get their background
     * image back.
     */
    protected void applyTextBackground(int index, BaseItem item) {
        if (item instanceof WaterMarkSocialItem && ImageContainer.getInstance().getTextItemBackgroundInfo(index) != null) {
            ImageContainer.TextItemBackgroundInfo backgroundInfo = ImageContainer.getInstance().getTextItemBackgroundInfo(index);
            ((WaterMarkSocialItem)item).setBackgroundImage(backgroundInfo.pathSrc, backgroundInfo.index, 0, "", false);
        }

    }

    /**
     * Loads a saved draft into ImageContainer before the editor is built. Paid content is dropped
     * when the user is not premium, and the problem is recorded in DraftErrorManager. At the end
     * an error dialog is shown if any error was recorded.
     */
    protected void restoreDraft(EditorActivity.EditorLaunchParams pEditorParams) {
        boolean isPremiumUser = IabUtils.isPremiumUser();
        ImageContainer container = ImageContainer.getInstance();
        Draft tDraft = pEditorParams.draft;
        if (tDraft.getLayouts() != null && !TextUtils.isEmpty(tDraft.getLayouts().getLayoutId())) {
            container.setLayoutPackageIndex(tDraft.getLayouts().getLayoutId());
        }

        if (tDraft.getAssets() != null) {
            List<BaseItem> filteredAssets = new ArrayList<>();
            for (BaseItem item : tDraft.getAssets()) {
                // Paid stickers are kept only for premium users. Items that are not stickers, and
                // stickers without sticker info, are always kept.
                if (item instanceof StickerItem && ((StickerItem)item).stickerInfo != null) {
                    if (((StickerItem)item).stickerInfo.isNeedToPayMaterial()) {
                        if (isPremiumUser) {
                            filteredAssets.add(item);
                        } else {
                            DraftErrorManager.INSTANCE.setErrorType(2);
                        }
                    } else {
                        filteredAssets.add(item);
                    }
                } else {
                    filteredAssets.add(item);
                }
            }
            container.setItems(filteredAssets);
        }
        if (tDraft.getBackground() != null) {
            // A paid background for a non-premium user is skipped completely. A blur background
            // (type 2) is not restored here; the blur section below handles it.
            if (tDraft.getBackground().getNeedPremium() && !isPremiumUser) {
                DraftErrorManager.INSTANCE.setErrorType(128);
            } else if (tDraft.getBackground().getBgType() != 2) {
                container.setBgColor(tDraft.getBackground().getBgColor());
                container.setBgShapeIndex(tDraft.getBackground().getBgShape());
                container.setBgPattenIndex0(tDraft.getBackground().getBgPatternIndex0());
                container.setBgPattenIndex1(tDraft.getBackground().getBgPatternIndex1());
                container.setBgType(tDraft.getBackground().getBgType());
                container.setBgPath(tDraft.getBackground().getBgPath());
            }
        }
        // Each doodle restores its own state before the list is shared with the container and this
        // editor.
        if (tDraft.getDoodle() != null) {
            List<DoodleItem> doodleList = tDraft.getDoodle().getDoodleList();
            if (doodleList != null) {
                for (DoodleItem item : doodleList) {
                    item.restoreState();
                }
                container.setDoodleList(doodleList);
                this.doodles = tDraft.getDoodle().getDoodleList();
            }
        }
        if (tDraft.getRatio() != null) {
            container.setScale(tDraft.getRatio().getScale());
            container.setFreeFull(tDraft.getRatio().getFreeFull());
            container.setProportion(tDraft.getRatio().getRatio());
            container.setProportionMode(tDraft.getRatio().getProportionMode());
            container.setCustomRatio(tDraft.getRatio().getCustomRatio());
            container.setGridMode(tDraft.getRatio().getGridMode());
        }
        if (tDraft.getBorder() != null) {
            container.setInner_space(tDraft.getBorder().getInnerBorder());
            container.setOuter_space(tDraft.getBorder().getOuterBorder());
            container.setCorner_radious(tDraft.getBorder().getCornerRadius());
            container.setPattenIndex(tDraft.getBorder().getPattenIndex());
        }
        // Blur progress and type 2 are only restored when the blur entry itself is type 2.
        if (tDraft.getBlur() != null && tDraft.getBlur().getBgType() == 2) {
            container.setBlurProgress(tDraft.getBlur().getBlur());
            container.setBgType(tDraft.getBlur().getBgType());
        }
        if (tDraft.getFilter() != null) {
            if (tDraft.getFilter().getNeedPremium() && !isPremiumUser) {
                DraftErrorManager.INSTANCE.reportError(8);
            }else {
                ImageContainer.getInstance().restoreFilterData(tDraft.getFilter());
            }
        }
        if (tDraft.getMusic()!= null) {
            String videoMusicPath = tDraft.getMusic().getVideoMusicPath();
            if (!TextUtils.isEmpty(videoMusicPath)) {
                File musicFile = new File(videoMusicPath);
                // Music is restored only if its file still exists. A missing file is reported to
                // DraftErrorManager and no music is set.
                if (musicFile.exists()) {
                    ImageContainer.getInstance().setVideoMusicPath(tDraft.getMusic().getVideoMusicPath());
                    ImageContainer.getInstance().setVideoMusicInfo(tDraft.getMusic().getVideoMusicInfo());
                    ImageContainer.getInstance().setVideoMusicStartTime(tDraft.getMusic().getVideoMusicStartTime());
                    ImageContainer.getInstance().setVideoMusicOff(tDraft.getMusic().getVideoMusicOff());
                    if (this instanceof TemplateGridTask) {
                        TemplateGridTask task = (TemplateGridTask)this;
                        task.videoMusicInfo = ImageContainer.getInstance().getVideoMusicInfo();
                        task.videoMusicInfoCopy = ImageContainer.getInstance().getVideoMusicInfo();
                        String copyPath = ImageContainer.getInstance().getVideoMusicPath();
                        boolean isFromLibrary = true;
                        // A path inside the app's own music folder counts as not from the library.
                        // Any other path, or a null path, counts as from the library.
                        if (copyPath != null && copyPath.contains(StoragePaths.getPhotoEditorAppMusicPath())) {
                            isFromLibrary = false;
                        }
                        task.applyMusicPath(ImageContainer.getInstance().getVideoMusicPath(), isFromLibrary);
                    }
                }else {
                    DraftErrorManager.INSTANCE.reportError(1000000);
                }
            }
        }

        // The error dialog needs a FragmentActivity. With any other activity the errors are logged
        // to Crashlytics and not shown.
        if (this.activity instanceof FragmentActivity) {
            if (DraftErrorManager.INSTANCE.getError() != 0) {
                DraftErrorManager.INSTANCE.checkToShowErrorDialog((FragmentActivity)this.activity, pEditorParams.sourceTag);
            }
        } else {
            CrashlyticsUtils.logException(new Throwable("DraftErrorManager.INSTANCE.showErrorDialog receive non-FragmentActivity context"));
        }
    }

    /**
     * Recovers a zero canvas size from the container, preferring a fixed layout-params size over
     * the measured size. Each recovery is logged to Crashlytics as a non-fatal event. The
     * container must be set before this is called.
     */
    protected void ensureCanvasSize() {
        if (this.canvasWidth <= 0 || this.canvasHeight <= 0) {
            if (this.container.getLayoutParams().width > 0) {
                this.canvasWidth = this.container.getLayoutParams().width;
            } else {
                this.canvasWidth = this.container.getWidth();
            }
            if (this.container.getLayoutParams().height > 0) {
                this.canvasHeight = this.container.getLayoutParams().height;
            }else {
                this.canvasHeight = this.container.getHeight();
            }
            CrashlyticsUtils.logException(new Throwable("checkToResumeBackgroundSize resumes width to " + this.canvasWidth + ", height to " + this.canvasHeight));
        }
    }

    /**
     * Exact id match against a fixed set of basic grids. layoutId must not be null, because equals
     * is called on it.
     */
    protected boolean isBasicGridLayout(String layoutId) {
        return layoutId.equals("com.bravonex.resource.grid.basic_1_22") ||
                layoutId.equals("com.bravonex.resource.grid.basic_1_23") ||
                layoutId.equals("com.bravonex.resource.grid.basic_1_24") ||
                layoutId.equals("com.bravonex.resource.grid.basic_1_25") ||
                layoutId.equals("com.bravonex.resource.grid.g1_20");
    }

    /**
     * Matches the id returned by getDefaultLayoutPackage and one basic layout. A null id throws
     * here as well.
     */
    protected boolean isDefaultLayout(String layoutId) {
        return layoutId.equals("DEFAULT_LAYOUT_PKG") || layoutId.equals("com.bravonex.resource.grid.basic_1_1");
    }

    /**
     * Renders the view through its drawing cache and passes the cache bitmap through
     * Bitmap.createBitmap before destroying the cache. It returns null when no cache could be
     * built, and leaves the drawing cache turned off.
     */
    public Bitmap captureView(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache(true);
        Bitmap cachedBitmap = v.getDrawingCache();
        Bitmap resultBitmap = null;
        if (cachedBitmap != null) {
           resultBitmap = Bitmap.createBitmap(cachedBitmap);
        }
        v.destroyDrawingCache();
        v.setDrawingCacheEnabled(false);
        return resultBitmap;
    }

    public View getContainer() {
        return container;
    }
}
