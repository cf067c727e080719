/*
 * Builds the grid collage's canvas and puts it on screen in two phases. The constructor takes the
 * collage state from ImageContainer and any draft; onRefresh sizes the canvas, recuts the cells
 * when the layout package changed, creates one cell view and one GridImage layer per photo, adds a
 * grid template's transforms and items, then loads bitmaps on a background thread tagged with a
 * pass number. attachListeners, run once the ready message arrives, fills the cells, wires touch
 * and click, stacks the item and doodle layers and swaps the canvas in; onLayoutReady takes it
 * down again and frees the bitmaps.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.LayoutCells;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The grid collage's canvas: each photo in its cell (a LayoutViewFactory view with id i+1) over
 * the background view, with the editor's item and doodle layers on top. The cell bitmaps load off
 * the main thread; message 3 on the editor's handler says they are ready to be attached.
 */
public class GridCanvas extends TemplateGridTask {
    /** The layout package the cells were cut for; another one (a layout picked in the panel) cuts them anew. */
    private String laidOutPackage;
    /** The grid template whose texts and stickers were put on the item layer. */
    private com.bravonex.app.release.gridtemplate.model.GridTemplate itemsOfTemplate;
    /** Counts the layout passes, so a load that a newer pass replaced posts nothing. */
    private volatile int pass;

    /**
     * The area the cells share on a canvas of that size: inside the outer spacing (a percent of the
     * canvas's shorter side, as the save reads it), below and above the border panel's top and
     * bottom spaces (fractions of the height), which are bands of the background.
     */
    static android.graphics.Rect cellArea(int canvasWidth, int canvasHeight) {
        ImageContainer ic = ImageContainer.getInstance();
        // Worked example: a 1000 by 800 canvas with outer spacing 5, up space 0.1 and down space
        // 0.05 gives pad 40, top 40 + 80 = 120 and bottom 800 - 40 - 40 = 720, so the area is (40,
        // 120, 960, 720).
        int pad = Math.round(Math.min(canvasWidth, canvasHeight) * ic.getOuter_space() / 100f);
        int top = pad + Math.round(canvasHeight * ic.getUp_space());
        return new android.graphics.Rect(pad, top, canvasWidth - pad, canvasHeight - pad - Math.round(canvasHeight * ic.getDown_space()));
    }

    /** A cell's size and place (its shape's percents of the area). */
    static RelativeLayout.LayoutParams cellParams(GridShape shape, android.graphics.Rect area) {
        // With a 920 by 600 area at (40, 120), a shape at x 50, y 0, 50 wide and 100 high becomes
        // 460 by 600 at margins (500, 120).
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(area.width() * shape.shapeWidth / 100f), Math.round(area.height() * shape.shapeHeight / 100f));
        lp.leftMargin = area.left + Math.round(area.width() * shape.shapeX / 100f);
        lp.topMargin = area.top + Math.round(area.height() * shape.shapeY / 100f);
        return lp;
    }

    /**
     * The ImageContainer values are read after restoreDraft, so whatever it puts there decides the
     * background, shape, patterns and layout package.
     */
    public GridCanvas(Activity activity, EditImage[] images, PhotoHandler handler, PhotoView photoView,
                      DoodleView doodleView, EditorActivity.EditorLaunchParams params) {
        super(activity);
        this.items = images;
        this.messenger = handler;
        this.photoView = photoView;
        this.editorView = doodleView;
        this.draftData = params;
        ImageContainer ic = ImageContainer.getInstance();
        // A draft puts back its layout, background, border, ratio and items (attachListeners adds them).
        if (params != null) {
            restoreDraft(params);
            if (params.draft.getAssets() != null) baseItems.addAll(ic.getItems());
        }
        bgColor = ic.getBgColor();
        shapeIndex = ic.getBgShapeIndex();
        pattenIndex0 = ic.getBgPattenIndex0();
        pattenIndex1 = ic.getBgPattenIndex1();
        setLayoutPackage(ic.getLayoutPackageIndex());
        // A draft's photos go back in the cells it kept; otherwise a layout with cells lays them out on the first refresh.
        List<GridShape> kept = params != null && params.draft.getLayouts() != null ? params.draft.getLayouts().getItemList() : null;
        // The loop stops at the shorter of the two lists: with four photos and three kept cells,
        // the fourth photo keeps the layout item it had.
        for (int i = 0; kept != null && i < items.length && i < kept.size(); i++) {
            items[i].setLayoutItem(kept.get(i));
        }
        // Matching the current package stops the first onRefresh from recutting the kept cells;
        // without a draft's cells the null forces a cut on that refresh.
        laidOutPackage = kept != null ? getLayoutPackage() : null;
    }

    @Override
    public void onRefresh() {
        messenger.updateProgress(10, 0);
        // layoutCanvas runs first because it sets the canvas size and a new rootLayout that every
        // later step uses; the previous container's cell views are left behind with it.
        layoutCanvas();
        initBackground();
        // A refresh for size, mode or spacing keeps the current cells, including edges the user
        // moved; only a new layout package cuts them again.
        if (!TextUtils.equals(laidOutPackage, getLayoutPackage())) {
            laidOutPackage = getLayoutPackage();
            List<GridShape> cells = layoutCells(getLayoutPackage(), items.length);
            for (int i = 0; i < items.length && i < cells.size(); i++) {
                items[i].setLayoutItem(cells.get(i));
            }
        }
        // The outer and inner spacing are percents of the canvas's shorter side, as the save reads them;
        // the cells lie inside the outer margin, each pulled in by half the inner spacing.
        ImageContainer ic = ImageContainer.getInstance();
        int side = Math.min(canvasWidth, canvasHeight);
        android.graphics.Rect area = cellArea(canvasWidth, canvasHeight);
        int areaW = area.width(), areaH = area.height();
        // Rebuilt one per photo in index order, so layer i matches items[i] and the cell with id i
        // + 1.
        layerItems.clear();
        for (int i = 0; i < items.length; i++) {
            GridShape shape = items[i].getLayoutItem();
            RelativeLayout.LayoutParams lp = cellParams(shape, area);
            int w = lp.width, h = lp.height;
            // A 1000 by 800 canvas with inner spacing 4 gives an edge of 800 * 4 / 100 = 32
            // pixels.
            shape.maxEdge = side * ic.getInner_space() / 100f;
            // The cell's corners on the canvas (percent), which its edge handles move (SnapHandle).
            if (shape.originalPoints.isEmpty()) for (PointF p : shape.pointList) shape.originalPoints.add(new PointF(shape.shapeX + p.x, shape.shapeY + p.y));
            shape.path = GridShape.buildPath(shape, shape.maxEdge, areaW, areaH);
            View cell;
            // Outside video grid mode a photo with an attachment gets an ordinary layout view, and
            // loadBitmaps gives it a video frame.
            if (items[i].hasAttachment() && ic.isVideoGridMode()) {
                // In the video grid a clip's cell is its player (setPlayMode starts and pauses them).
                GridVideoView player = new GridVideoView(activity, null, items[i], shape, w, h, false, areaW, areaH,
                        String.valueOf(getLayoutPackage()), i);
                player.loadVideo();
                cell = player;
            } else {
                cell = (View) LayoutViewFactory.Companion.createLayoutView(activity, null, shape, items, i,
                        w, h, false, areaW, areaH, String.valueOf(getLayoutPackage()));
            }
            // attachListeners and onItemSelected find cell i by id i + 1, so all three must keep
            // the same offset.
            cell.setId(i + 1);
            rootLayout.addView(cell, lp);
            GridImage layer = new GridImage();
            layer.gridConfig = shape;
            layer.gridIndex = i;
            layerItems.add(layer);
        }
        // A grid template turns, flips and scales each cell's photo as its layers give.
        com.bravonex.app.release.gridtemplate.util.GridTemplateHelperKtKt.applyGridCellTransforms(getGridTemplate(), rootLayout);
        // Its texts and stickers go on the item layer once (attachListeners adds them), higher layers first, as FreeGridCanvas.restoreItems adds them.
        if (getGridTemplate() != null && itemsOfTemplate != getGridTemplate()) {
            itemsOfTemplate = getGridTemplate();
            List<kotlin.Pair<Integer, BaseItem>> layers = com.bravonex.app.release.gridtemplate.util.GridTemplateHelperKtKt.buildStickerItems(itemsOfTemplate, activity, canvasWidth, canvasHeight);
            List<kotlin.Pair<Integer, BaseItem>> texts = com.bravonex.app.release.gridtemplate.util.GridTemplateHelperKtKt.buildTextItemsFromTemplate(itemsOfTemplate, activity, canvasWidth, canvasHeight);
            if (texts != null) layers.addAll(texts);
            // Sorted by layer number, highest first: layers 3, 1 and 2 are added as 3, 2, 1.
            layers.sort((a, b) -> b.getFirst() - a.getFirst());
            for (kotlin.Pair<Integer, BaseItem> layer : layers) {
                // Added unselected, so no template item shows selection handles when the canvas
                // appears.
                layer.getSecond().setSelected(false);
                baseItems.add(layer.getSecond());
            }
        }
        // The counter is raised before the thread starts, so only the newest load can announce
        // itself.
        loadBitmaps(++pass);
    }

    /**
     * The cells of a layout (LayoutCells; the placeholder package is the count's first plain grid)
     * for count photos, or the generator's cut when the layout has no cells for that count.
     */
    static List<GridShape> layoutCells(String layoutPackage, int count) {
        // For the placeholder package and three photos the key looked up is "g3_1".
        float[][] rects = LayoutCells.get("DEFAULT_LAYOUT_PKG".equals(layoutPackage) ? "g" + count + "_1" : layoutPackage);
        // A missing layout, or one whose cell count differs from the photo count (four cells for
        // three photos), falls back to the generated cut.
        if (rects == null || rects.length != count) {
            return cutCells(count);
        }
        List<GridShape> cells = new ArrayList<>();
        for (float[] r : rects) {
            GridShape cell = new GridShape();
            cell.shapeX = r[0];
            cell.shapeY = r[1];
            cell.shapeWidth = r[2];
            cell.shapeHeight = r[3];
            // Centre and corners are relative to the cell: a rectangle {0, 0, 50, 100} gets centre
            // (25, 50) and corners clockwise from (0, 0) to (0, 100).
            cell.rectCenter = new PointF(r[2] / 2, r[3] / 2);
            cell.pointList = new ArrayList<>(Arrays.asList(new PointF(0, 0), new PointF(r[2], 0), new PointF(r[2], r[3]), new PointF(0, r[3])));
            cells.add(cell);
        }
        return cells;
    }

    /**
     * The cells of count photos in percent of the canvas: the app's layout generator's cut, or the
     * whole canvas for one photo (the generator always cuts at least two).
     */
    static List<GridShape> cutCells(int count) {
        // A count of zero or one gets the single whole-canvas cell.
        if (count > 1) {
            return new CollageLayoutGenerator(count).splitRegions(0);
        }
        GridShape whole = new GridShape();
        whole.shapeWidth = whole.shapeHeight = 100;
        whole.rectCenter = new PointF(50, 50);
        whole.pointList = new ArrayList<>(Arrays.asList(new PointF(0, 0), new PointF(100, 0), new PointF(100, 100), new PointF(0, 100)));
        return new ArrayList<>(Collections.singletonList(whole));
    }

    /** Sizes the canvas to the ratio inside the screen's editing area and builds its views. */
    private void layoutCanvas() {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The height left for the canvas is the screen height minus the title bar height, the
        // cloudlib_dp74 dimension and AppConfig.reservedHeight.
        int height = (int) (activity.getResources().getDisplayMetrics().heightPixels
                - activity.getResources().getDimension(R.dimen.image_merger_title_height)
                - activity.getResources().getDimension(R.dimen.cloudlib_dp74) - AppConfig.reservedHeight);
        // A scale of zero or less is taken as a square canvas.
        float ratio = ImageContainer.getInstance().getScale() > 0 ? ImageContainer.getInstance().getScale() : 1f;
        // The canvas fits inside the space at the ratio: 1080 by 1500 space with ratio 0.75 is not
        // narrower than 0.72, so height becomes round(1080 / 0.75) = 1440; ratio 0.5 would give
        // width 750 at full height.
        if (ratio < width / (float) height) {
            width = Math.round(height * ratio);
        } else {
            height = Math.round(width / ratio);
        }
        // Written to AppConfig as well, so code that reads the size there sees this canvas.
        canvasWidth = AppConfig.canvasWidth = width;
        canvasHeight = AppConfig.canvasHeight = height;
        // Inflated without a parent each time, so the layout params are set by hand and every
        // refresh gets fresh views.
        container = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.canvas_free, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setLayoutParams(lp);
        rootLayout = container.findViewById(R.id.merger_lo);
        layout_bgshape = container.findViewById(R.id.background_changer);
        // Cleared here; onRefresh calls initBackground right after, and attachListeners casts
        // whatever is set then.
        backgroundView = null;
    }

    private void loadBitmaps(int forPass) {
        // The list is copied to an array, so the thread keeps this pass's layers even if a later
        // onRefresh clears layerItems.
        final GridImage[] layers = layerItems.toArray(new GridImage[0]);
        final EditImage[] images = items;
        new Thread(() -> {
            for (int i = 0; i < layers.length; i++) {
                if (images[i].hasAttachment()) {
                    layers[i].loadVideoFrame(images[i]);
                } else {
                    layers[i].loadBitmap(activity, images[i], canvasWidth, canvasHeight, 0, false);
                }
                // Progress runs from 36 in steps of 4 per photo: five photos report 36, 40, 44, 48
                // and 52.
                messenger.updateProgress(36 + i * 4, 0);
            }
            // A thread whose pass was replaced by a newer onRefresh still loads its layers but
            // sends no ready message.
            if (forPass == pass) {
                messenger.sendEmptyMessage(EditorActivity.MSG_CANVAS_READY);
            }
        }).start();
    }

    /** Puts the canvas on screen: background, the cells with their bitmaps and listeners, then the item and doodle layers. */
    @Override
    public void attachListeners(RelativeLayout canvasLayout, View.OnTouchListener touchListener, View.OnClickListener clickListener) {
        View background = (View) backgroundView;
        layout_bgshape.removeAllViews();
        layout_bgshape.addView(background, new LinearLayout.LayoutParams(canvasWidth, canvasHeight));
        // Bitmaps go to cells by index; a cell that is neither a GridImageView nor a GLGridView,
        // such as a video player, gets only the listeners.
        for (int i = 0; i < layerItems.size(); i++) {
            View cell = rootLayout.findViewById(i + 1);
            Bitmap bitmap = layerItems.get(i).bitmap;
            if (cell instanceof GridImageView) {
                ((GridImageView) cell).computeBaseScale(cell.getLayoutParams().width, cell.getLayoutParams().height, bitmap);
                ((GridImageView) cell).setBitmap(bitmap);
            } else if (cell instanceof GLGridView) {
                ((GLGridView) cell).updateGridBitmap(cell.getLayoutParams().width, cell.getLayoutParams().height, bitmap);
            }
            cell.setOnTouchListener(touchListener);
            cell.setOnClickListener(clickListener);
        }
        // Each layer is taken from its old parent first, because a view with a parent cannot be
        // added again; the doodle view is added last so it lies above the items.
        for (View layer : new View[]{photoView, editorView}) {
            if (layer.getParent() != null) {
                ((ViewGroup) layer.getParent()).removeView(layer);
            }
            rootLayout.addView(layer, new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));
        }
        for (BaseItem item : baseItems) {
            // A draft's sticker comes back without its bitmap: it loads it (and its box) from its source, as a new sticker does.
            if (item instanceof StickerItem) ((StickerItem) item).loadFromSource();
            photoView.addItem(item);
        }
        // Cleared after adding, so a later attach does not add the same items a second time.
        baseItems.clear();
        editorView.setViewWidth(canvasWidth);
        editorView.setViewHeight(canvasHeight);
        // Whatever canvas the layout held before is replaced by this container.
        canvasLayout.removeAllViews();
        canvasLayout.addView(container);
        messenger.updateProgress(100, 0);
    }

    @Override
    public void onGridModeChanged(int gridMode) {
        // Mode and size changes rebuild the whole canvas through onRefresh; onModeChanged ignores
        // its enabled flag.
        onRefresh();
    }

    @Override
    public void onModeChanged(int mode, boolean enabled) {
        onGridModeChanged(mode);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        onRefresh();
    }

    /** A cell chosen by position: it is tapped as the user would. */
    @Override
    public void onItemSelected(int position, int extra) {
        // Positions start at 0 and ids at 1; before the first refresh there is no rootLayout and
        // nothing is tapped.
        View cell = rootLayout != null ? rootLayout.findViewById(position + 1) : null;
        if (cell != null) {
            cell.performClick();
        }
    }

    /** The canvas is done with (the save took over): its views are taken down and the cell bitmaps freed. */
    @Override
    public void onLayoutReady() {
        // The flag is set before the teardown.
        isLayoutReady = true;
        if (container != null) {
            container.removeAllViews();
        }
        onReleaseResources();
    }

    @Override
    public void onReleaseResources() {
        // Every layer of the last pass recycles its bitmap, so the cells cannot be drawn again
        // until a new refresh loads them.
        for (GridImage layer : layerItems) {
            layer.recycle();
        }
    }
}
