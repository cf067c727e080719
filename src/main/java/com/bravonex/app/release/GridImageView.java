/*
 * Renders one photo cell of a grid collage as a custom view. The photo is placed by a matrix built
 * from the cell's EditImage state (mirror, rotation, zoom, offsets) plus a grid-wide offset,
 * rotation and scale, then clipped to the cell polygon or a mask bitmap, and outlined when
 * selected. setBitmap must run before any drawing, because it builds the shaders, point arrays and
 * path effects that onDraw, updateMatrix and the snapping helpers read. Each frame, onDraw
 * rebuilds the matrix, may snap the photo to the cell's edges or center, and picks one of three
 * drawing routes tracked by drawState, refilling a pooled cache bitmap when needsRebuild is set.
 * Corner radius changes arrive over EventBus, which the view joins in the constructor and leaves
 * on detach.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Message;
import android.view.View;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.infoc.gridplus.GridElementEvent;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.bitmap.BitmapUtils;

import java.util.List;

import de.greenrobot.event.EventBus;

public class GridImageView extends ZoomableImageView {
    /**
     * Outline stroke width in pixels. It starts at 2 and the constructor scales it by screen
     * density, so at density 3 it becomes 6.
     */
    public float strokeWidth = 2f;

    /**
     * True when the pool could only supply a half-size cache bitmap. The draw routes then add a
     * 0.5 scale to imageMatrix and build the clip polygon at half the layout size.
     */
    private boolean cacheHalfSize;
    /**
     * Forces the next draw to rebuild its cache. It is set by the flips, setFitMode, setBitmap,
     * corner radius events and onReset.
     */
    private boolean needsRebuild;
    /**
     * Set by updateLayout so that the next updateMatrix rebuilds outlinePath for the new shape and
     * size.
     */
    private boolean pathInvalid;
    /**
     * When true, getZoomOutMin returns 1.0 and clampTranslation keeps the photo covering the cell.
     */
    private boolean isImageFit = false;
    /**
     * Snap distance in pixels, 6 dp, which is 18 px at density 3.
     */
    private float edgeSnapThreshold;

    /**
     * Records which route filled the cache last: 1 for the transform or corner-border route in
     * onDraw, 2 for drawImageLayer and 3 for drawBlendLayer. Switching routes forces a refresh.
     */
    private int drawState;
    /**
     * True on API 23 to 25. There the view uses a hardware layer and draws through drawImageLayer
     * instead of drawBlendLayer.
     */
    private boolean legacyLayer;

    /**
     * Rectangle covering the whole bitmap, built in setBitmap and wrapped by clipPathShape for the
     * route that fills through bitmapShader.
     */
    private Path clipPath = new Path();
    /**
     * The cell polygon pulled in by half a stroke, drawn as the outline. updateMatrix builds it on
     * first use.
     */
    private Path outlinePath;
    private PathShape clipPathShape;
    private ShapeDrawable clipDrawable = new ShapeDrawable();

    /**
     * Maps bitmap pixels to view pixels. updateMatrix rebuilds it from scratch at the start of
     * every onDraw, so per-frame additions such as the half-size scale do not pile up.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Stretches the mask bitmap to the view size. updateMaskMatrix sets it, and setMaskBitmap
     * resets it.
     */
    private Matrix maskMatrix = new Matrix();

    private Shader bitmapShader;
    private PorterDuffXfermode maskXfermode;
    private CornerPathEffect cornerEffect;
    private DashPathEffect dashEffect;
    /**
     * Dash applied on top of the corner rounding. It is used for the one-frame outline on cells
     * that are not in corner-border mode.
     */
    private ComposePathEffect selectionEffect;

    private Canvas cacheCanvas;
    private Bitmap cacheBitmap;
    /**
     * Mapped bitmap corners and center: indices 0-1 are top-left, 2-3 bottom-right and 4-5 center.
     * updateMatrix fills it only when snapping is on and the shape is regular. The guide,
     * edge-flag and align helpers read it.
     */
    private float[] mappedPoints;
    /**
     * Source points for mappedPoints, built in setBitmap from the bitmap size.
     */
    private float[] basePoints;
    private Paint bitmapPaint = new Paint();
    private Paint outlinePaint = new Paint();
    /**
     * Turns on anti-aliasing and bitmap filtering for any canvas it is set on.
     */
    private PaintFlagsDrawFilter drawFilter;
    /**
     * Paint for the grid lines. It is created only in edit modes 5, 9 and 10 and is null
     * otherwise.
     */
    private Paint gridPaint;
    private RectF guideRect = new RectF();
    private Paint guidePaint = new Paint();
    private static int strokeBaseWidth = 2;

    //sudoku grid offsets and rotation
    public float gridOffsetX;
    /**
     * getXTranslate and getYTranslate add these offsets after centering, so they shift the photo
     * in view pixels.
     */
    public float gridOffsetY;
    /**
     * Added to the image's own rotation about the bitmap center. Any nonzero value turns off
     * clampTranslation.
     */
    public float gridRotationDegrees;
    /**
     * Asks onDraw to draw the dashed outline on the next frame when the cell is not selected.
     * onDraw clears it once used.
     */
    public boolean redrawPending;
    /**
     * At most one of these two is set, taken from the Context. They are used only to report draw
     * failures.
     */
    private EditorActivity editorActivity;
    private ImageEditor imageEditor;
    public String layoutIndex;
    /**
     * Set in edit modes 5, 9 and 10. It makes computeBaseScale record whether the bitmap is
     * portrait or landscape.
     */
    private boolean autoOrientation;

    /**
     * Stores the cell geometry and placement, scales sizes by density, and picks the fit setting
     * and grid paint by edit mode. It also sets up the outline paint, finds the hosting editor and
     * registers for EventBus events. layoutWidth and layoutHeight take the bitmapWidth and
     * bitmapHeight arguments; the shape's percent points are scaled to that size.
     */
    public GridImageView(
            Context context,
            Bitmap maskBitmap,
            GridShape gridShape,
            EditImage gridImage,
            int viewWidth, int viewHeight, boolean keepAspectRatio, int bitmapWidth, int bitmapHeight, String index) {

        super(context);

        // Hardware layer on API 23 to 25, software layer elsewhere. The same flag later makes
        // onDraw choose drawImageLayer over drawBlendLayer.
        legacyLayer = isApi23To25();
        setLayerType(legacyLayer ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

        this.context = context;
        this.maskBitmap = maskBitmap;
        this.gridShape = gridShape;
        this.image = gridImage;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.keepAspect = keepAspectRatio;
        this.layoutHeight = bitmapHeight;
        this.layoutWidth = bitmapWidth;
        this.layoutIndex = index;

        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest whole pixel: 2 at density 1.5 gives 3.0 + 0.5, which truncates to
        // 3.
        strokeBaseWidth = (int) (strokeBaseWidth * density + 0.5f);
        strokeWidth = strokeWidth * density;
        edgeSnapThreshold = 6f * density;

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        gridOffsetX = 0.0f;
        gridOffsetY = 0.0f;
        gridRotationDegrees = 0.0f;
        gridScale = 1.0f;

        gridPaint = null;
        // Edit modes 5, 9 and 10 turn on auto orientation and the grid paint. In mode 5 the saved
        // fit flag is applied only when the container's grid mode is 1. In mode 9, grid mode 4
        // overrides it with cover.
        int editMode = AppConfig.mode;
        if (editMode == 5) {
            autoOrientation = true;
            if (ImageContainer.getInstance().getGridMode() == 1) {
                setFit(this.image.isFit);
            }
            gridPaint = new Paint();
        } else if (editMode == 9) {
            autoOrientation = true;
            setFit(this.image.isFit);
            if (ImageContainer.getInstance().getGridMode() == 4) {
                setFit(false);
            }
            gridPaint = new Paint();
        } else if (editMode == 10) {
            autoOrientation = true;
            setFit(this.image.isFit);
            gridPaint = new Paint();
        } else {
            setFit(this.image.isFit);
        }

        // Red lines at alpha 0xE5 (229 of 255) with a small offset shadow.
        if (gridPaint != null) {
            gridPaint.setColor(getResources().getColor(R.color.red));
            gridPaint.setAlpha(0xE5);
            gridPaint.setStrokeWidth(1f);
            gridPaint.setShadowLayer(1.5f, 0.7f, 0.7f, getResources().getColor(R.color.sudoku_line_shadow));
        }

        // Irregular shapes never enter corner-border mode.
        if (isCornerBorderMode() && !this.gridShape.hasIrRegular) {
            setNewCornerBorderMode(true);
        }

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setAntiAlias(true);
        // The intervals alternate on and off. The zero-length pair draws nothing, then come 2 dp
        // on and 2 dp off, so the outline is dashed in 2 dp steps.
        dashEffect = new DashPathEffect(new float[]{0.0f, 0.0f, density * 2.0f, density * 2.0f}, 0.0f);
        outlinePaint.setColor(0xFF2FBDC7);

        // Only EditorActivity or ImageEditor contexts get failure reports. With any other context
        // both stay null, and failures are only printed.
        if (EditorActivity.class.isInstance(context)) {
            editorActivity = (EditorActivity) EditorActivity.class.cast(context);
        } else if (ImageEditor.class.isInstance(context)) {
            imageEditor = (ImageEditor) ImageEditor.class.cast(context);
        }

        // The check avoids registering the same subscriber with EventBus twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Builds imageMatrix in this order: mirror about the bitmap center, rotate about it by the
     * image's degrees plus the grid rotation, scale by getScale, then translate. Mirroring and
     * rotating come before scaling so that the pivot is the center in unscaled bitmap pixels. With
     * snapping on and a regular shape, it then nudges the photo onto a nearby edge or the center
     * and remaps the points.
     */
    private void updateMatrix() {
        imageMatrix.reset();
        // setFitMode sets mirror and vmirror to 1 and the flips negate them, so -1 mirrors about
        // the bitmap center without resizing.
        imageMatrix.postScale(this.image.mirror, this.image.vmirror, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        imageMatrix.postRotate(this.image.degrees + gridRotationDegrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

        float scale = getScale();
        imageMatrix.postScale(scale, scale);
        // getXTranslate centers the scaled bitmap. Example with gridScale 1: a 1000 px wide bitmap
        // at scale 0.4 is 400 px wide, so in a 300 px view its left edge is at 150 - 200 = -50
        // before offsets.
        imageMatrix.postTranslate(getXTranslate(), getYTranslate());
        // translateX and translateY take the image offsets here and gain any snap shift below.
        translateX = this.image.offsetX;
        translateY = this.image.offsetY;

        // Snapping uses the bounding box of the mapped top-left and bottom-right corners. Edge
        // snapping applies only when the image's own rotation is a multiple of 90, which keeps
        // that box aligned with the photo.
        if (snapEnabled && !gridShape.hasIrRegular) {
            imageMatrix.mapPoints(mappedPoints, basePoints);
            float l = Math.min(mappedPoints[0], mappedPoints[2]);
            float t = Math.min(mappedPoints[1], mappedPoints[3]);
            float r = Math.max(mappedPoints[0], mappedPoints[2]);
            float b = Math.max(mappedPoints[1], mappedPoints[3]);
            float cx = mappedPoints[4] - getWidth() / 2;
            float cy = mappedPoints[5] - getHeight() / 2;

            float dx = 0, dy = 0;
            // Each axis takes the first match: near edge, then far edge, then center. With an 18
            // px threshold, a left edge at x = 10 gives dx = -10, moving it onto 0. An edge at 0
            // or less, or at 18 or more, is left alone.
            if (this.image.degrees % 90 == 0 && l > 0 && l < edgeSnapThreshold) {
                dx = -l;
            } else if (this.image.degrees % 90 == 0 && r < this.viewWidth && this.viewWidth - r < edgeSnapThreshold) {
                dx = this.viewWidth - r;
            } else if (Math.abs(cx) < edgeSnapThreshold) {
                dx = -cx;
            }
            //allow vertical edge snapping where it should
            if (this.image.degrees % 90 == 0 && t > 0 && t < edgeSnapThreshold) {
                dy = -t;
            } else if (this.image.degrees % 90 == 0 && b < this.viewHeight && this.viewHeight - b < edgeSnapThreshold) {
                dy = this.viewHeight - b;
            } else if (Math.abs(cy) < edgeSnapThreshold) {
                dy = -cy;
            }

            // The shift goes into translateX/Y as well as the matrix. The points are then remapped
            // so the guides and edge flags see the snapped position.
            translateX += dx;
            translateY += dy;
            imageMatrix.postTranslate(dx, dy);
            imageMatrix.mapPoints(mappedPoints, basePoints);
        }

        // The outline is rebuilt only on first use or after updateLayout, since shape and stroke
        // otherwise stay the same between frames.
        if (outlinePath == null || pathInvalid) {
            pathInvalid = false;
            outlinePath = buildInsetPolygonPath(gridShape, strokeWidth, this.layoutWidth, this.layoutHeight);
        }
    }

    /**
     * Route used on API 23 to 25. It draws the photo straight onto the view canvas, then masks it
     * with DST_IN using either the mask bitmap or a white cell polygon, so only pixels inside the
     * cell remain. On refresh it probes the pool at full and half size, then recycles the probe
     * and any cache bitmap and clears cacheHalfSize, so the half-size branches below are not taken
     * after a refresh.
     */
    private void drawImageLayer(Canvas canvas) {
        boolean refresh = false;
        int bw = viewWidth;
        int bh = viewHeight;

        // A rebuild request, or arriving from another route (drawState not 2), triggers the
        // refresh.
        if (needsRebuild || drawState != 2) {
            refresh = true;
        }

        if (refresh) {
            drawState = 2;
            Bitmap probeBitmap = BitmapPool.getInstance().getBitmap(bw, bh, AppConfig.BITMAP_CONFIG);
            if (probeBitmap == null) {
                bw = viewWidth / 2;
                bh = viewHeight / 2;
                probeBitmap = BitmapPool.getInstance().getBitmap(bw, bh, AppConfig.BITMAP_CONFIG);
                cacheHalfSize = true;
            } else {
                cacheHalfSize = false;
            }

            // this mode draws straight to the canvas and keeps no cache bitmap
            BitmapUtils.recycleBitmap(probeBitmap);
            BitmapUtils.recycleBitmap(cacheBitmap);
            cacheBitmap = null;
            cacheHalfSize = false;
        }

        //reduce cacheBitmap size to save memory
        if (cacheHalfSize) {
            imageMatrix.postScale(0.5f, 0.5f);
        }

        // Clears the xfermode left from the previous frame's mask pass and turns smoothing back
        // on.
        if (bitmapPaint.getXfermode() != null) {
            bitmapPaint.reset();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
        }

        // In half-size mode the polygon is rebuilt from the percent points at half the layout
        // size. Otherwise the shape's own path is used. The drawable's bounds match its standard
        // size, so the path is not rescaled.
        Path gp = gridShape.path;
        if (cacheHalfSize) {
            clipDrawable.setShape(new PathShape(buildPolygonPath(gridShape, this.layoutWidth * 0.5f, this.layoutHeight * 0.5f), bw, bh));
        } else {
            clipDrawable.setShape(new PathShape(gp, bw, bh));
        }

        canvas.drawBitmap(bitmap, imageMatrix, outlinePaint);
        // DST_IN keeps the photo only where the mask or the white polygon is opaque. The polygon
        // also takes the corner rounding.
        if (maskBitmap != null) {
            bitmapPaint.setXfermode(maskXfermode);
            canvas.drawBitmap(maskBitmap, maskMatrix, bitmapPaint);
        } else {
            clipDrawable.getPaint().setPathEffect(cornerEffect);
            clipDrawable.getPaint().setXfermode(maskXfermode);
            clipDrawable.getPaint().setShader(null);
            clipDrawable.getPaint().setColor(0xFFFFFFFF);
            clipDrawable.setBounds(0, 0, bw, bh);
            clipDrawable.draw(canvas);
        }
    }

    /**
     * Route used outside API 23 to 25. It draws the photo and optional mask into a pooled cache
     * bitmap, then fills the cell polygon on the view with that cache as a shader, so the polygon
     * itself clips the photo. A new cache comes from the pool on a rebuild request, after another
     * route drew, when no cache exists, or on every frame on API 26 and above. Otherwise the cache
     * is cleared and reused.
     */
    private void drawBlendLayer(Canvas canvas) {
        boolean refresh = false;
        int bw = viewWidth;
        int bh = viewHeight;

        // Reuse needs all three conditions: no pending rebuild, state 3, and an existing cache
        // bitmap.
        if (!needsRebuild && (drawState == 3) && cacheBitmap != null) {
        } else {
            refresh = true;
        }

        if (refresh || isApi26OrAbove()) {
            drawState = 3;
            needsRebuild = false;
            cacheBitmap = BitmapPool.getInstance().getBitmap(bw, bh, AppConfig.BITMAP_CONFIG);

            // If the pool cannot supply a full-size bitmap, a half-size one is tried, and the
            // draws below are scaled by 0.5 to fit it.
            if (cacheBitmap == null) {
                bw = viewWidth / 2;
                bh = viewHeight / 2;
                cacheBitmap = BitmapPool.getInstance().getBitmap(bw, bh, AppConfig.BITMAP_CONFIG);
                cacheHalfSize = true;
            } else {
                cacheHalfSize = false;
            }

            // A new Canvas is needed whenever the cache bitmap changes, because a Canvas draws
            // into one fixed bitmap.
            cacheCanvas = new Canvas(cacheBitmap);
            cacheCanvas.setDrawFilter(drawFilter);
        } else {
            // CLEAR erases the previous frame, so the reused cache starts fully transparent.
            cacheCanvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        //reduce cacheBitmap size to save memory
        if (cacheHalfSize) {
            // updateMatrix resets the matrix every frame, so this 0.5 is applied only once per
            // frame.
            imageMatrix.postScale(0.5f, 0.5f);
        }

        if (bitmapPaint.getXfermode() != null) {
            bitmapPaint.reset();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
        }
        cacheCanvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        cacheCanvas.save();
        if (maskBitmap != null) {
            bitmapPaint.setXfermode(maskXfermode);
            cacheCanvas.drawBitmap(maskBitmap, maskMatrix, bitmapPaint);
        }

        // CLAMP extends the cache's edge pixels beyond its size instead of tiling it.
        BitmapShader cacheShader = new BitmapShader(cacheBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Path gp = gridShape.path;
        if (cacheHalfSize) {
            clipDrawable.setShape(new PathShape(buildPolygonPath(gridShape, this.layoutWidth * 0.5f, this.layoutHeight * 0.5f), bw, bh));
        } else {
            clipDrawable.setShape(new PathShape(gp, bw, bh));
        }
        // The polygon is filled with the cached photo through the shader, with corners rounded by
        // cornerEffect. The bounds are the full view size, so PathShape scales the path from its
        // bw x bh standard size to the view; in half-size mode that doubles it.
        clipDrawable.getPaint().setPathEffect(cornerEffect);
        clipDrawable.getPaint().setShader(cacheShader);
        clipDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
        clipDrawable.draw(canvas);
    }

    /**
     * API 26 and above, where drawBlendLayer takes a new cache bitmap every frame.
     */
    private boolean isApi26OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * API 23 through 25, the range that uses a hardware layer and drawImageLayer.
     */
    private boolean isApi23To25() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * Draws nothing until setBitmap has supplied a live bitmap. Each frame rebuilds imageMatrix
     * and then picks a route. When idle, and the cell is not in corner-border mode or its shape is
     * irregular, it uses one of the masked layer routes. Otherwise it caches the whole bitmap with
     * rounded corners through bitmapShader and draws that cache through imageMatrix. After that it
     * draws the outline, and reports out-of-memory and other failures to the host editor instead
     * of letting them propagate.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!ready || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        System.currentTimeMillis();
        updateMatrix();

        canvas.setDrawFilter(drawFilter);

        try {
            if (!isTransforming() && (!isCornerBorderMode() || this.gridShape.hasIrRegular)) {
                if (legacyLayer) {
                    drawImageLayer(canvas);
                } else {
                    drawBlendLayer(canvas);
                }
            } else {
                boolean refresh = false;
                // State 1 caches the bitmap at its own size rather than the view size. It is
                // therefore drawn through imageMatrix like the raw photo and stays valid while the
                // matrix changes during a gesture.
                if ((cacheBitmap == null || needsRebuild || drawState != 1)) {
                    refresh = true;
                }

                if (refresh) {
                    drawState = 1;
                    needsRebuild = false;
                    cacheBitmap = BitmapPool.getInstance().getBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    cacheCanvas = new Canvas(cacheBitmap);
                    clipDrawable.getPaint().reset();
                    clipDrawable.setShape(clipPathShape);
                    clipDrawable.getPaint().setPathEffect(cornerEffect);
                    clipDrawable.getPaint().setShader(bitmapShader);
                    // The bounds equal clipPathShape's standard size, so the rectangle is not
                    // rescaled. Only the corner effect changes its outline.
                    clipDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    clipDrawable.draw(cacheCanvas);
                }
                // Clears any DST_IN left by a mask pass before the cache is drawn.
                bitmapPaint.setXfermode(null);
                canvas.drawBitmap(cacheBitmap, imageMatrix, bitmapPaint);
            }

            if (isSelected()) {
                // Selected cells get a solid outline: plain corners in corner-border mode, rounded
                // corners otherwise.
                if (isCornerBorderMode() && !this.gridShape.hasIrRegular) {
                    outlinePaint.setPathEffect(null);
                } else {
                    outlinePaint.setPathEffect(cornerEffect);
                }

                canvas.drawPath(outlinePath, outlinePaint);
            } else if (redrawPending) {
                // The flag is cleared before drawing, so the dashed outline appears for one frame
                // unless it is set again.
                redrawPending = false;
                if (isCornerBorderMode() && !this.gridShape.hasIrRegular) {
                    outlinePaint.setPathEffect(dashEffect);
                } else {
                    outlinePaint.setPathEffect(selectionEffect);
                }
                canvas.drawPath(outlinePath, outlinePaint);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (editorActivity != null) {
                // EditorActivity receives MSG_DRAW_ERROR with arg1 201 for out of memory and 202
                // for other exceptions. ImageEditor is told to stop its progress display and that
                // saving failed.
                Message msg = editorActivity.handler.obtainMessage(EditorActivity.MSG_DRAW_ERROR, 201, 0, null);
                editorActivity.handler.sendMessage(msg);
            } else if (imageEditor != null) {
                Message msg = imageEditor.handler.obtainMessage(ImageEditor.UPDATE_PROGRESS, false);
                imageEditor.handler.sendMessage(msg);
                imageEditor.handler.sendEmptyMessage(ImageEditor.SAVE_FAILED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (editorActivity != null) {
                Message msg = editorActivity.handler.obtainMessage(EditorActivity.MSG_DRAW_ERROR, 202, 0, null);
                editorActivity.handler.sendMessage(msg);
            } else if (imageEditor != null) {
                Message msg = imageEditor.handler.obtainMessage(ImageEditor.UPDATE_PROGRESS, false);
                imageEditor.handler.sendMessage(msg);
                imageEditor.handler.sendEmptyMessage(ImageEditor.SAVE_FAILED);
            }
        }

        // The guides are drawn outside the try block, so they still appear when drawing the cell
        // failed.
        if (snapEnabled) {
            drawGuideLines(canvas);
        }

    }

    /**
     * Draws a one-dp aqua line across the view's middle row when the photo center is within the
     * snap threshold vertically, and one down the middle column when it is within it horizontally.
     * It reads the positions this frame's updateMatrix left in mappedPoints.
     */
    private void drawGuideLines(Canvas canvas) {
        //cross center line guides
        float cy = mappedPoints[5] - getHeight() / 2;
        if (Math.abs(cy) < edgeSnapThreshold) {
            guidePaint.setColor(getResources().getColor(R.color.pg_aqua_300));
            guideRect.left = 0;
            // The rect extends half of dp1 above and below the middle row, giving a line one dp
            // thick.
            guideRect.top = getHeight() / 2 - getResources().getDimension(R.dimen.cloudlib_dp1) / 2;
            guideRect.right = getWidth();
            guideRect.bottom = getHeight() / 2 + getResources().getDimension(R.dimen.cloudlib_dp1) / 2;
            canvas.drawRect(guideRect, guidePaint);
        }
        float cx = mappedPoints[4] - getWidth() / 2;
        if (Math.abs(cx) < edgeSnapThreshold) {
            guidePaint.setColor(getResources().getColor(R.color.pg_aqua_300));
            guideRect.left = getWidth() / 2 - getResources().getDimension(R.dimen.cloudlib_dp1) / 2;
            guideRect.top = 0;
            guideRect.right = getWidth() / 2 + getResources().getDimension(R.dimen.cloudlib_dp1) / 2;
            guideRect.bottom = getHeight();
            canvas.drawRect(guideRect, guidePaint);
        }
    }

    @Override
    public void computeBaseScale(float sw, float sh, Bitmap bitmap) {
        computeBaseScale(sw, sh, bitmap, 2);
    }

    @Override
    public void computeBaseScale(float sw, float sh, Bitmap bitmap, int mode) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // Fit mode picks the scale that fits the bitmap inside the view; other modes pick the one
        // that covers it. For a 400x400 view and an 800x400 bitmap, the aspects are 1 and 2, so
        // cover gives 400/400 = 1.0 and fit gives 400/800 = 0.5.
        float screenAspect = this.viewWidth / (float) this.viewHeight;
        float bitmapAspect = bitmap.getWidth() / (float) bitmap.getHeight();

        if (autoOrientation) {
            if (bitmapAspect <= 1) {
                ImageContainer.getInstance().setBitmapOrientitation(1);
            } else {
                ImageContainer.getInstance().setBitmapOrientitation(2);
            }
        }

        if (isFit()) {
            if (screenAspect > bitmapAspect) {
                baseScale = viewHeight * 1.0f / bitmap.getHeight();
            } else {
                baseScale = this.viewWidth * 1.0f / bitmap.getWidth();
            }
        } else {
            if (screenAspect > bitmapAspect) {
                baseScale = this.viewWidth * 1.0f / bitmap.getWidth();
            } else {
                baseScale = viewHeight * 1.0f / bitmap.getHeight();
            }
        }
        AppLog.verbose("VideoGrid  gridViewReSize base_scale: " + baseScale);
    }

    /**
     * Scales baseScale in place; repeated calls compound, so factors 2 then 1.5 triple it. The
     * change shows on the next draw.
     */
    public void multiplyBaseScale(float factor) {
        baseScale = baseScale * factor;
    }

    /** Mirrors the photo left to right (a template cell's hFlipped), as GLGridView does for its cells. */
    public void flipHorizontal() {
        image.mirror = -image.mirror;
        needsRebuild = true;
        invalidate();
    }

    /** Mirrors the photo top to bottom (vFlipped). */
    public void flipVertical() {
        image.vmirror = -image.vmirror;
        needsRebuild = true;
        invalidate();
    }

    @Override
    public void updateLayout(GridShape gridShape, int viewWidth, int viewHeight, int width, int height) {
        this.gridShape = gridShape;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.layoutWidth = width;
        this.layoutHeight = height;

        pathInvalid = true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    /**
     * Left edge of the scaled bitmap in view pixels before snapping: the image and grid offsets
     * plus the shift that centers the bitmap. It uses image.scale times baseScale, without
     * gridScale.
     */
    private float getXTranslate() {
        return this.image.offsetX - bitmap.getWidth() * this.image.scale * baseScale / 2f + this.viewWidth / 2f + gridOffsetX;
    }

    private float getYTranslate() {
        return this.image.offsetY - bitmap.getHeight() * this.image.scale * baseScale / 2f + this.viewHeight / 2f + gridOffsetY;
    }

    /**
     * Stores into image.offsetX an offset that puts the bitmap center at the given fraction of the
     * view width, assuming gridScale 1. Example with a 300 px view, a 1000 px bitmap, a combined
     * scale of 0.4 and no grid offset: viewPointX 0.5 gives absOffsetX = -50 and zoomFactor 200,
     * so offsetX = -50 + 200 - 150 = 0, which is centered.
     */
    public void setImageOffsetX(float viewPointX) {
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }
        //计算缩放系数后的偏移量
        float absOffsetX = this.viewWidth * viewPointX - getScale() * bitmap.getWidth() / 2f;
        float zoomFactor = bitmap.getWidth() * this.image.scale * baseScale / 2f;
        //offsetX, offsetY均不含baseScale和view中心系数,图像的真实偏移量
        //加上zoomFactor是因为getXTranslate中减去了zoomFactor
        this.image.offsetX = absOffsetX + zoomFactor - this.viewWidth / 2f - gridOffsetX;
    }

    public void setImageOffsetY(float viewPointY) {
        // Same calculation as setImageOffsetX, on the vertical axis.
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }

        float absOffsetY = this.viewHeight * viewPointY - getScale() * bitmap.getHeight() / 2f;

        float zoomFactor = bitmap.getHeight() * this.image.scale * baseScale / 2f;

        this.image.offsetY = absOffsetY + zoomFactor - this.viewHeight / 2f - gridOffsetY;
    }

    /**
     * Total bitmap-to-view scale, the product of the user's zoom, the fit or cover baseScale and
     * the grid-wide scale; for example 1.5 × 0.5 × 1 = 0.75.
     */
    private float getScale() {
        return this.image.scale * baseScale * gridScale;
    }

    /**
     * Shape points are percentages of the given size, so (50, 25) in a 400x200 layout lands at
     * (200, 50). The point list must not be empty, since the first point is read unconditionally.
     */
    private Path buildPolygonPath(GridShape gridShape, float width, float height) {
        Path polyPath = new Path();
        List<PointF> pointList = gridShape.pointList;
        polyPath.moveTo(pointList.get(0).x * width / 100, pointList.get(0).y * height / 100);
        int size = pointList.size();
        for (int i = 1; i < size; i++) {
            polyPath.lineTo(pointList.get(i).x * width / 100, pointList.get(i).y * height / 100);
        }
        polyPath.close();

        return polyPath;
    }

    /**
     * Pulls each vertex half a stroke toward the center so the outline stroke stays inside the
     * cell.
     */
    private Path buildInsetPolygonPath(GridShape gridShape, float strokeWidth, float width, float height) {
        Path polyPath = new Path();
        List<PointF> pointList = gridShape.pointList;
        PointF center = gridShape.rectCenter;
        float x = center.x;
        float y = center.y;
        float inset = strokeWidth / 2;
        float dx, dy;
        // Each vertex moves half a stroke on both axes toward rectCenter, compared using the
        // unscaled point values. With a 6 px stroke, a vertex right of and below the center moves
        // 3 px left and 3 px up. A vertex level with the center on an axis moves in the positive
        // direction on that axis.
        dx = (pointList.get(0).x > x) ? -inset : inset;
        dy = (pointList.get(0).y > y) ? -inset : inset;
        polyPath.moveTo(pointList.get(0).x * width / 100 + dx, pointList.get(0).y * height / 100 + dy);
        int size = pointList.size();
        for (int i = 1; i < size; i++) {
            PointF p = pointList.get(i);
            dx = (p.x > x) ? -inset : inset;
            dy = (p.y > y) ? -inset : inset;
            polyPath.lineTo(p.x * width / 100 + dx, p.y * height / 100 + dy);
        }
        polyPath.close();

        return polyPath;
    }

    @Override
    public void setFitMode(boolean fit) {
        this.image.scale = 1.0f;
        this.image.offsetX = 0.0f;
        this.image.offsetY = 0.0f;
        this.image.degrees = 0;
        this.image.zoomStatus = 0;
        this.image.mirror = 1;
        this.image.vmirror = 1;
        setFit(fit);
        this.image.isFit = fit;
        needsRebuild = true;
    }

    @Override
    public void setMaskBitmap(Bitmap maskBitmap) {
        if (this.maskBitmap != null && !this.maskBitmap.isRecycled()) {
            this.maskBitmap.recycle();
        }
        maskMatrix.reset();
        this.maskBitmap = maskBitmap;
    }

    @Override
    public void updateMaskMatrix() {
        if (maskBitmap == null || maskBitmap.isRecycled()) {
            return;
        }
        maskMatrix.reset();
        maskMatrix.postScale(this.viewWidth * 1f / maskBitmap.getWidth(), this.viewHeight * 1f / maskBitmap.getHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        updateEdgeFlags();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void updateEdgeFlags() {
        if (this.image == null || this.gridShape == null || bitmap == null) {
            return;
        }

        this.image.magnetLeft = false;
        this.image.magnetTop = false;
        this.image.magnetRight = false;
        this.image.magnetBottom = false;
        this.image.magnetCenterY = false;
        this.image.magnetCenterX = false;

        if (this.gridShape.hasIrRegular) {
            return;
        }

        float[] bp = new float[]{
                0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getWidth() / 2, bitmap.getHeight() / 2
        };
        float[] mp = new float[6];
        imageMatrix.mapPoints(mp, bp);
        int l = (int) Math.min(mp[0], mp[2]);
        int t = (int) Math.min(mp[1], mp[3]);
        int r = (int) Math.max(mp[0], mp[2]);
        int b = (int) Math.max(mp[1], mp[3]);
        int cx = (int) mappedPoints[4] - getWidth() / 2;
        int cy = (int) mappedPoints[5] - getHeight() / 2;

        if (this.image.degrees % 90 == 0 && l >= 0 && l < edgeSnapThreshold) {
            this.image.magnetLeft = true;
        } else if (this.image.degrees % 90 == 0 && r <= viewWidth && viewWidth - r < edgeSnapThreshold) {
            this.image.magnetRight = true;
        } else if (Math.abs(cx) < edgeSnapThreshold) {
            this.image.magnetCenterX = true;
        }

        if (this.image.degrees % 90 == 0 && t >= 0 && t < edgeSnapThreshold) {
            this.image.magnetTop = true;
        } else if (this.image.degrees % 90 == 0 && b <= viewHeight && viewHeight - b < edgeSnapThreshold) {
            this.image.magnetBottom = true;
        } else if (Math.abs(cy) < edgeSnapThreshold) {
            this.image.magnetCenterY = true;
        }
    }

    public void setIsImageFitView(boolean isFit) {
        isImageFit = isFit;
    }

    @Override
    public float getZoomOutMin() {
        if (isImageFit) {
            return 1.0f;
        }
        return super.getZoomOutMin();
    }

    @Override
    public void onTransform(float offsetX, float offsetY, float scale, float degrees) {
        super.onTransform(offsetX, offsetY, scale, degrees);
        clampTranslation();
    }

    @Override
    public void clampTranslation() {
        if (!isImageFit || gridRotationDegrees != 0.0f) {
            return;
        }

        float currentScale = getScale();
        int l = (int) getXTranslate();
        int r = l + (int) (currentScale * bitmap.getWidth());
        int t = (int) getYTranslate();
        int b = t + (int) (currentScale * bitmap.getHeight());

        int offX = 0, offY = 0;
        if (l > 0) {
            offX = -l;
        } else if (r < image.gridWidth) {
            offX = image.gridWidth - r;
        }

        if (t > 0) {
            offY = -t;
        } else if (b < image.gridHeight) {
            offY = image.gridHeight - b;
        }

        super.translate(offX, offY);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        ready = true;
        this.bitmap = bitmap;

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        if (bitmap != null) {
            maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
            basePoints = new float[]{
                    0, 0,
                    this.bitmap.getWidth(), this.bitmap.getHeight(),
                    this.bitmap.getWidth() / 2,
                    this.bitmap.getHeight() / 2
            };
            mappedPoints = new float[6];

            cornerEffect = new CornerPathEffect(ImageContainer.getInstance().getCorner_radious());
            bitmapShader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            clipPath.reset();
            clipPath.moveTo(0, 0);
            clipPath.lineTo(this.bitmap.getWidth(), 0);
            clipPath.lineTo(this.bitmap.getWidth(), this.bitmap.getHeight());
            clipPath.lineTo(0, this.bitmap.getHeight());
            clipPath.close();
            clipPathShape = new PathShape(clipPath, this.bitmap.getWidth(), this.bitmap.getHeight());
            // ComposePathEffect applies cornerEffect first and then dashes the rounded path.
            selectionEffect = new ComposePathEffect(dashEffect, cornerEffect);

            needsRebuild = true;
        }

        invalidate();
    }

    /**
     * EventBus delivers corner radius changes here. Both effects are rebuilt because
     * selectionEffect wraps the old cornerEffect, and the cache is rebuilt with the new rounding.
     */
    public void onEvent(ImageContainer.CornerRadiusEvent event) {
        cornerEffect = new CornerPathEffect(event.cornerRadius);
        selectionEffect = new ComposePathEffect(dashEffect, cornerEffect);
        needsRebuild = true;
        invalidate();
    }

    @Override
    public void onReset() {
        needsRebuild = true;
    }

    @Override
    public void setMoving(boolean moving) {
        super.setMoving(moving);
        if (!moving) {
            alignToCenter(GridElementEvent.ElementFunctionType.CENTER_ALIGNED);
        }
    }

    /**
     * Reports when either axis of the photo center is within the snap threshold. It does nothing
     * before setBitmap has created mappedPoints.
     */
    private void alignToCenter(GridElementEvent.ElementFunctionType quickAction) {
        if (this.mappedPoints != null && (Math.abs(this.mappedPoints[4] - getWidth() / 2) < edgeSnapThreshold || Math.abs(this.mappedPoints[5] - getHeight() / 2) < edgeSnapThreshold)) {
            new GridElementEvent(this, quickAction.getValue()).report();
        }
    }

    @Override
    public int getViewWidth() {
        return this.viewWidth;
    }

    @Override
    public int getViewHeight() {
        return viewHeight;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public float getGridOffsetX() {
        return gridOffsetX;
    }

    @Override
    public void setGridOffsetX(float gridOffsetX) {
        this.gridOffsetX = gridOffsetX;
    }

    @Override
    public float getGridOffsetY() {
        return gridOffsetY;
    }

    @Override
    public void setGridOffsetY(float gridOffsetY) {
        this.gridOffsetY = gridOffsetY;
    }

    @Override
    public float getGridRotationDegrees() {
        return gridRotationDegrees;
    }

    @Override
    public void setGridRotationDegrees(float gridRotationDegrees) {
        this.gridRotationDegrees = gridRotationDegrees;
    }

    @Override
    public float getGridScale() {
        return gridScale;
    }

    @Override
    public void setGridScale(float gridScale) {
        this.gridScale = gridScale;
    }

    @Override
    public String getLayoutIndex() {
        return layoutIndex;
    }

    @Override
    public void setLayoutIndex(String layoutIndex) {
        this.layoutIndex = layoutIndex;
    }

    @Override
    public int getLayoutWidth() {
        return layoutWidth;
    }

    @Override
    public int getLayoutHeight() {
        return layoutHeight;
    }

    @Override
    public void setImage(EditImage image) {
        this.image = image;
    }

    @Override
    public void setNeedsRedraw(boolean redraw) {
        redrawPending = redraw;
    }
}
