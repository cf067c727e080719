package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.bravonex.baselib.common.PatternRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage background drawn with a plain Canvas, for collages without video or GIF cells
 * (GLBackgroundView draws the same types on a GL surface): 1 colour or pattern tiles, 2 the blur
 * bitmap, 3 an image covering the canvas, 4 an image tiled, 5 a full-frame image covering the canvas.
 */
public class PlainBackgroundView extends View implements GridBackgroundView {
    private final int canvasWidth;
    private final int canvasHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int backgroundType = 1;
    private int lastBackgroundType = 1;
    private List<Integer> backgroundTypes;
    private boolean noBg;
    private boolean notShape;
    private int shapeIndex;
    /** An ARGB colour, or -20 for the pattern (pattern0, pattern1). */
    private int color = Color.WHITE;
    private int pattern0;
    private int pattern1;
    private Bitmap bgBitmap;
    private Bitmap patternBitmap;
    private Bitmap blurBitmap;

    public PlainBackgroundView(Context context, int width, int height) {
        super(context);
        canvasWidth = width;
        canvasHeight = height;
    }

    @Override
    public void applyBackground(String path, boolean repeat) {
        recycle(bgBitmap);
        bgBitmap = repeat ? BitmapFactory.decodeFile(path)
                : BitmapPool.getInstance().decodeBitmap(path, canvasHeight, canvasWidth, -1, false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (noBg) {
            return;
        }
        if (backgroundTypes != null && !backgroundTypes.isEmpty()) {
            for (int type : backgroundTypes) drawType(canvas, type);
        } else {
            drawType(canvas, backgroundType);
        }
    }

    private void drawType(Canvas canvas, int type) {
        int w = canvasWidth > 0 ? canvasWidth : getWidth();
        int h = canvasHeight > 0 ? canvasHeight : getHeight();
        Bitmap bitmap = type == 2 ? blurBitmap : type == 1 ? patternBitmap : bgBitmap;
        if (type == 1 && color != -20) {
            canvas.drawColor(color);
        } else if (bitmap == null || bitmap.isRecycled()) {
            canvas.drawColor(Color.WHITE);
        } else if (type == 1 || type == 4) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        } else {
            // 2, 3 and 5 (a full-frame picture, as the save draws it): centred and scaled to cover the canvas.
            float scale = Math.max(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            Matrix m = new Matrix();
            m.postTranslate((w - bitmap.getWidth()) / 2f, (h - bitmap.getHeight()) / 2f);
            m.postScale(scale, scale, w / 2f, h / 2f);
            canvas.drawBitmap(bitmap, m, paint);
        }
    }

    @Override
    public int getLastBackgroundType() {
        return lastBackgroundType;
    }

    @Override
    public void release() {
        backgroundType = lastBackgroundType;
        ImageContainer.getInstance().setBgType(backgroundType);
        invalidate();
    }

    @Override
    public void resetState() {
        invalidate();
    }

    @Override
    public void setBackgroudTypeList(List<Integer> value) {
        backgroundTypes = new ArrayList<>(value);
        ImageContainer.getInstance().setBgTypeList(new ArrayList<>(value));
        invalidate();
    }

    @Override
    public void setBackgroundType(int type) {
        if (type != backgroundType) {
            lastBackgroundType = backgroundType;
        }
        backgroundType = type;
        ImageContainer.getInstance().setBgType(type);
        invalidate();
    }

    @Override
    public void setBlurBitmap(Bitmap value) {
        if (value != blurBitmap) recycle(blurBitmap);
        blurBitmap = value;
        invalidate();
    }

    @Override
    public void setIsNotShape(boolean isNotShape) {
        notShape = isNotShape;
    }

    /** (visible, shape index, colour or -20, pattern group, pattern item), as BackgroundEditor passes them. */
    @Override
    public void setBackgroundStyle(boolean visible, int shape, int color, int pattern0, int pattern1) {
        shapeIndex = shape;
        this.color = color;
        if (color == -20 && (patternBitmap == null || pattern0 != this.pattern0 || pattern1 != this.pattern1)) {
            recycle(patternBitmap);
            patternBitmap = BitmapFactory.decodeResource(getResources(),
                    PatternRegistry.Companion.getPatternItem(pattern0, pattern1).getPatternResId());
        }
        this.pattern0 = pattern0;
        this.pattern1 = pattern1;
        invalidate();
    }

    @Override
    public void setNoBg(boolean noBg) {
        this.noBg = noBg;
        invalidate();
    }

    @Override
    public void setShapeIndex(int index) {
        shapeIndex = index;
    }

    /** Drops the decoded images (visible: also the background image), as GLBackgroundView does. */
    @Override
    public void setVisible(boolean visible) {
        backgroundTypes = null;
        if (visible) {
            recycle(bgBitmap);
            bgBitmap = null;
        }
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
