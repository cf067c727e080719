/*
 * Renders a collage into one ARGB bitmap of the given width and height and writes it as a PNG or
 * JPEG file. The setters fill shared fields (background, scale, padding, masks, video and
 * watermark flags, output folder) and must all run before execute. execute then calls
 * drawBackground, drawCell for each image and drawOverlay for the item layer and the doodle, in
 * that order, so each later layer paints over the earlier ones. cellPath and fitMatrix turn a
 * cell's shape and a bitmap's size into a clip path and a placement matrix. decode subsamples
 * every file to about the size it is drawn at.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.View;

import com.bravonex.baselib.common.PatternRegistry;
import com.bravonex.imagelib.filter.BlurFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the collage at its output size on a Canvas (background, each photo in its cell, the
 * editor's items and the doodle) and writes it to a file.
 */
public class GridRenderTask {
    /** The editor's item layer: its items, its watermarks, and drawing without the selection frame. */
    public interface ItemLayer {
        /**
         * The live list the view draws from: drawOverlay changes it in place for the render and
         * puts it back afterwards.
         */
        List<BaseItem> getMvitems();

        /**
         * These items are taken out of the live list for the render when watermarks are disabled.
         */
        List<BaseItem> getWaterMarkItems();

        /**
         * Set to true for the render so the selection frame is left out, then set back to false.
         */
        void setDrawWithoutSelected(boolean drawWithoutSelected);
    }

    /**
     * The codes a RenderStatus carries; only OK counts as success.
     */
    public static final int OK = 0, OUT_OF_MEMORY = 1, WRITE_FAILED = 2, NOTHING_TO_DRAW = 3;

    /** The result of a render: code 0 with the written file, else one of the failure codes. */
    public static class RenderStatus {
        public final int code;
        /**
         * The file path that was tried. It is empty only for NOTHING_TO_DRAW and is still filled
         * in on OUT_OF_MEMORY and WRITE_FAILED.
         */
        public final String path;

        public RenderStatus(int code, String path) {
            this.code = code;
            this.path = path;
        }

        public boolean isSuccess() {
            return code == OK;
        }
    }

    private final Activity activity;
    private final int width;
    private final int height;
    private final EditImage[] images;
    private final View photoView;
    private final View doodle;
    /**
     * Until setBackground is called the picture gets a plain white background, or a transparent
     * one in video mode.
     */
    private boolean noBg = true;
    private String bgPath;
    private int bgType;
    /**
     * Holds either a real colour or the pattern marker -20 that drawBackground tests for.
     */
    private int bgColor = Color.WHITE;
    private int pattern0;
    private int pattern1;
    /**
     * Multiplies the pattern tile size, the cells' inner spacing (maxEdge) and the photos'
     * offsets, so all three keep their on-screen proportions.
     */
    private float scale = 1f;
    private float padX;
    private float padY;
    private boolean autoCrop = true;
    private boolean useMask;
    private boolean videoMode;
    private boolean watermarkEnabled = true;
    /**
     * Mask file paths, indexed like images; a null or shorter list leaves the remaining cells
     * unmasked.
     */
    private List<String> maskImages;
    private String outputDirectory;

    public GridRenderTask(Activity activity, int width, int height, EditImage[] images, int orientation,
                          PhotoHandler uiHandler, View photoView, View doodle) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.images = images;
        this.photoView = photoView;
        this.doodle = doodle;
    }

    /** Without doodle layer (SimpleGridTask's collages have none). */
    public GridRenderTask(Activity activity, int width, int height, EditImage[] images, int orientation,
                          PhotoHandler uiHandler, View photoView) {
        this(activity, width, height, images, orientation, uiHandler, photoView, null);
    }

    public void setBackground(boolean noBg, int bgType, String bgPath, List<Integer> bgTypes) {
        this.noBg = noBg;
        this.bgType = bgType;
        this.bgPath = bgPath;
    }

    /** Shape choices keep their look on screen; the saved picture takes the colour, or the pattern (colour -20). */
    public void setBackgroundStyle(int shape, int color, int pattern0, int pattern1) {
        bgColor = color;
        this.pattern0 = pattern0;
        this.pattern1 = pattern1;
    }

    /** Output pixels per on-screen pixel. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Outer spacing in output pixels; the scale turns the cells' inner spacing into output pixels. */
    public void setPadding(float x, float y, float scale) {
        padX = x;
        padY = y;
        this.scale = scale;
    }

    /** True crops every photo to fill its cell; false lets a photo marked "fit" show whole. */
    public void setAutoCrop(boolean autoCrop) {
        this.autoCrop = autoCrop;
    }

    public void setMaskImages(List<String> maskImages) {
        this.maskImages = maskImages;
    }

    /** The mask images alone shape the cells (layouts whose cells are not polygons). */
    public void setUseMask(boolean useMask) {
        this.useMask = useMask;
    }

    /** Video cells stay transparent: the video frames are laid under this picture later. */
    public void setVideoMode(boolean videoMode) {
        this.videoMode = videoMode;
    }

    public void setWatermarkEnabled(boolean enabled) {
        watermarkEnabled = enabled;
    }

    /** Sub-folder of the save folder the picture goes to. */
    public void setOutputDirectory(String dir) {
        outputDirectory = dir;
    }

    /**
     * Renders and writes the picture. A size probe or a temporary save writes to the temp folder
     * (cleared later); otherwise the picture goes to the user's save folder.
     */
    public RenderStatus execute(boolean probe, boolean tempSave) {
        // Only a missing item layer together with no images counts as nothing to draw; a doodle
        // alone does not.
        if ((images == null || images.length == 0) && photoView == null) {
            return new RenderStatus(NOTHING_TO_DRAW, "");
        }
        // Video mode always writes PNG, because the cleared video cells need an alpha channel and
        // JPEG has none.
        boolean png = videoMode || DeviceInfo.isPngSaveFormat(activity);
        // An empty outputDirectory leaves the picture in the save folder itself.
        String dir = probe || tempSave ? PathUtil.getTempDir(activity)
                : PathUtil.getSavePath(activity) + (TextUtils.isEmpty(outputDirectory) ? "" : "/" + outputDirectory);
        // If the folder cannot be made, the FileOutputStream below throws and the render reports
        // WRITE_FAILED.
        new File(dir).mkdirs();
        // The millisecond timestamp gives each render its own name, and the extension follows the
        // chosen format.
        String path = dir + "/PhotoGrid_Plus_" + System.currentTimeMillis() + (png ? ".png" : ".jpg");
        Bitmap out = null;
        try {
            // ARGB_8888 takes 4 bytes a pixel, so a 2048x2048 output needs 16 MiB; an allocation
            // failure here or later lands in the OutOfMemoryError branch.
            out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            drawBackground(canvas);
            // The free canvas holds its photos as items of the item layer: no cells under them.
            if (images != null && !EditorActivity.isFreeMode()) {
                for (int i = 0; i < images.length; i++) {
                    drawCell(canvas, images[i], i);
                }
            }
            // The item layer is drawn first and the doodle after it, both above the cells, each
            // stretched from its on-screen size.
            drawOverlay(canvas, photoView);
            drawOverlay(canvas, doodle);
            OutputStream os = new FileOutputStream(path);
            try {
                // Quality 95 affects only JPEG; PNG is lossless and ignores it.
                out.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os);
            } finally {
                // Closing in finally releases the stream even when compress throws; an IOException
                // from close also ends as WRITE_FAILED.
                os.close();
            }
            return new RenderStatus(OK, path);
        } catch (OutOfMemoryError e) {
            return new RenderStatus(OUT_OF_MEMORY, path);
        } catch (IOException e) {
            return new RenderStatus(WRITE_FAILED, path);
        } finally {
            if (out != null) {
                // The output bitmap is recycled on every path, success included, because by then
                // its pixels are in the file and the caller gets only the path.
                out.recycle();
            }
        }
    }

    private void drawBackground(Canvas canvas) {
        // With no background the picture is white, except in video mode, where it stays
        // transparent so the frames laid underneath show through.
        if (noBg) {
            canvas.drawColor(videoMode ? Color.TRANSPARENT : Color.WHITE);
            return;
        }
        // -20 is no colour but the pattern marker: the canvas (PlainBackgroundView) tiles the pattern's picture, or shows white without one.
        canvas.drawColor(bgColor == -20 ? Color.WHITE : bgColor);
        // Only the pattern marker decodes a tile. If decoding returns null, the white fill drawn
        // above stays as it is.
        Bitmap tile = bgColor == -20 ? BitmapFactory.decodeResource(activity.getResources(), PatternRegistry.Companion.getPatternItem(pattern0, pattern1).getPatternResId()) : null;
        if (tile != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            Matrix m = new Matrix();
            // Scaling the shader keeps the tile at its on-screen proportion: with scale 2, a 64 px
            // tile repeats every 128 output pixels.
            m.setScale(scale, scale);
            paint.getShader().setLocalMatrix(m);
            canvas.drawPaint(paint);
        }
        // The blurred background (type 2) is the first photo, as the canvas blurs it (BackgroundEditor.updateBlur).
        String src = bgType == 2 && TextUtils.isEmpty(bgPath) && images != null && images.length > 0 && images[0] != null
                ? (images[0].getFilterPath() != null ? images[0].getFilterPath() : images[0].path) : bgPath;
        // A missing or unreadable file returns null here, which leaves the colour or pattern as
        // the whole background.
        Bitmap bg = TextUtils.isEmpty(src) ? null : decode(src, width, height);
        if (bg == null) {
            return;
        }
        // Blur (type 2) is the photo blurred at the Blur bar's radius, as the canvas blurs it (progress / 5 + 1).
        if (bgType == 2) {
            BlurFilter blur = new BlurFilter();
            blur.setRadius(ImageContainer.getInstance().getBlurProgress() / 5 + 1);
            // The blurred copy replaces the decoded bitmap, and the original is recycled at once
            // to free its memory before the draw.
            Bitmap blurred = blur.apply(bg);
            bg.recycle();
            bg = blurred;
        }
        // Covering always crops: a 1000x500 bitmap on a 1000x1000 picture gets s = max(1, 2) = 2,
        // is drawn at 2000x1000 and is shifted 500 px left to stay centred.
        canvas.drawBitmap(bg, fitMatrix(bg, new RectF(0, 0, width, height), true), new Paint(Paint.FILTER_BITMAP_FLAG));
        bg.recycle();
    }

    private void drawCell(Canvas canvas, EditImage image, int index) {
        if (image == null) {
            return;
        }
        // The border panel's top and bottom spaces (fractions of the height) leave bands of the
        // background above and below the cells, as on the canvas.
        RectF inner = new RectF(padX, padY + height * ImageContainer.getInstance().getUp_space(), width - padX,
                height - padY - height * ImageContainer.getInstance().getDown_space());
        Path cell = cellPath(image.getLayoutItem(), inner);
        RectF bounds = new RectF();
        cell.computeBounds(bounds, true);
        // A degenerate shape has no area to draw into and would give a zero-size decode, so it is
        // skipped.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // A video cell is punched fully transparent, and its rounded output bounds are stored on
        // the attachment so the attachment records where its frames belong in the picture.
        if (videoMode && (image.hasAttachment() || !TextUtils.isEmpty(image.getVideoSinglePath()))) {
            Paint clear = new Paint();
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPath(cell, clear);
            if (image.attachment != null) {
                image.attachment.cell = new android.graphics.Rect();
                bounds.round(image.attachment.cell);
            }
            return;
        }
        // The photo is decoded at about the cell's size rather than at full resolution, which
        // keeps memory per cell small.
        Bitmap photo = decode(image.getBestPath(), (int) bounds.width(), (int) bounds.height());
        if (photo == null) {
            return;
        }
        // The photo's filter runs on the decoded bitmap before placement, so the saved cell shows
        // the filtered look.
        photo = com.bravonex.app.filter.FilterHelper.applyFilter(com.bravonex.app.filter.FilterHelper.createProcessor(activity, image), photo, image);
        // The photo covers its cell unless auto-crop is off and the photo is marked fit, in which
        // case it is fitted whole.
        Matrix m = fitMatrix(photo, bounds, autoCrop || !image.isFit);
        float cx = bounds.centerX(), cy = bounds.centerY();
        // mirror and vmirror multiply the scale per axis, so a negative value flips the photo
        // about the cell's centre.
        m.postScale(image.scale * image.mirror, image.scale * image.vmirror, cx, cy);
        // Scale and rotation both pivot on the cell's centre, and the translate comes after them.
        // The offsets are in screen pixels: offsetX 15 at scale 2 moves the photo 30 output
        // pixels.
        m.postRotate(image.degrees, cx, cy);
        m.postTranslate(image.offsetX * scale, image.offsetY * scale);
        // The mask for cell i is maskImages[i], decoded at the cell's size.
        Bitmap mask = maskImages != null && index < maskImages.size() ? decode(maskImages.get(index), (int) bounds.width(), (int) bounds.height()) : null;
        // A separate layer is needed when there is a mask, so that DST_IN cuts only this cell's
        // pixels and not the background already on the canvas.
        int save = mask != null ? canvas.saveLayer(bounds, null) : canvas.save();
        // In mask-only layouts the mask alone shapes the cell. In every other case the polygon
        // clips, and any mask then cuts inside that clip.
        if (!useMask || mask == null) {
            canvas.clipPath(cell);
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(photo, m, paint);
        if (mask != null) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // DST_IN keeps the photo only where the mask, stretched onto the cell bounds, is
            // opaque.
            canvas.drawBitmap(mask, null, bounds, paint);
            mask.recycle();
        }
        // Restoring composites the masked layer back onto the canvas, or simply drops the clip
        // when there was no layer.
        canvas.restoreToCount(save);
        photo.recycle();
    }

    /** The cell's polygon (points in percent of the inner area, pulled in by its inner spacing). */
    private Path cellPath(GridShape shape, RectF inner) {
        Path path = new Path();
        // A layout item with no points fills the whole inner area as a rectangle.
        if (shape == null || shape.pointList == null || shape.pointList.isEmpty()) {
            path.addRect(inner, Path.Direction.CW);
            return path;
        }
        // The centroid is the plain average of the vertices; it tells each vertex which way to
        // move inward.
        float cx = 0, cy = 0;
        for (PointF p : shape.pointList) {
            cx += p.x;
            cy += p.y;
        }
        cx /= shape.pointList.size();
        cy /= shape.pointList.size();
        // Each vertex moves half of maxEdge (in output pixels) toward the centroid on both axes.
        // With maxEdge 10 and scale 2, a vertex right of and below the centroid moves 10 px left
        // and 10 px up; a vertex level with the centroid moves by +inset.
        float inset = shape.maxEdge * scale / 2;
        for (int i = 0; i < shape.pointList.size(); i++) {
            PointF p = shape.pointList.get(i);
            // Points and the shape offset are percents of the inner area: left 20, width 1000,
            // shapeX 0 and p.x 50 give x = 520 before the inset.
            float x = inner.left + inner.width() * (shape.shapeX + p.x) / 100 + (p.x > cx ? -inset : inset);
            float y = inner.top + inner.height() * (shape.shapeY + p.y) / 100 + (p.y > cy ? -inset : inset);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    /** Scales the bitmap about the rect's centre to cover it (crop) or to fit inside it. */
    private static Matrix fitMatrix(Bitmap b, RectF rect, boolean crop) {
        float sx = rect.width() / b.getWidth(), sy = rect.height() / b.getHeight();
        // max makes the bitmap cover the rect, which crops the overflow; min makes it fit entirely
        // inside, leaving bands on one axis.
        float s = crop ? Math.max(sx, sy) : Math.min(sx, sy);
        Matrix m = new Matrix();
        m.postScale(s, s);
        // Centres the scaled bitmap on the rect, so any crop or band is split evenly between
        // opposite sides.
        m.postTranslate(rect.centerX() - b.getWidth() * s / 2, rect.centerY() - b.getHeight() * s / 2);
        return m;
    }

    /** Draws an on-screen layer (the editor's items or the doodle) stretched to the output size. */
    private void drawOverlay(Canvas canvas, View view) {
        // A view that has not been laid out has no size to scale from, so it is skipped.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        ItemLayer layer = view instanceof ItemLayer ? (ItemLayer) view : null;
        List<BaseItem> items = layer != null ? layer.getMvitems() : null;
        // A copy of the item list, taken before the watermark removal, so the finally block can
        // restore the exact list and its order.
        List<BaseItem> all = items != null ? new ArrayList<>(items) : null;
        // Holds the view's monitor while its live list is changed, so other code that also locks
        // the view waits until the list is restored.
        synchronized (view) {
            if (items != null) {
                layer.setDrawWithoutSelected(true);
                if (!watermarkEnabled) {
                    // Removes the watermark items from the live list only for this draw; the
                    // finally block puts them back.
                    items.removeAll(layer.getWaterMarkItems());
                }
            }
            int save = canvas.save();
            try {
                // Stretches the view to the output size on each axis: a 540x540 view onto a
                // 1080x1080 picture draws at a factor of 2.
                canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
                view.draw(canvas);
            } finally {
                canvas.restoreToCount(save);
                if (items != null) {
                    // Restored even if draw throws, so the editor's items and the selection frame
                    // come back as they were.
                    items.clear();
                    items.addAll(all);
                    layer.setDrawWithoutSelected(false);
                }
            }
        }
    }

    /**
     * Decodes with the largest power-of-two sample that keeps both sides at or above the requested
     * size. For 4000x3000 into 1000x750, sample 4 gives 1000x750 and sample 8 would fall short, so
     * 4 is used.
     */
    private static Bitmap decode(String path, int reqW, int reqH) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Reads only the header. On a file that is not an image the sizes are not positive, so the
        // loop stays at 1 and the decode below returns null.
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= reqW && o.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, o);
    }
}
