package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** A photo placed freely on the scrapbook canvas; gridIndex/slotIndex tie it to its source image. */
public class PicItem extends BaseItem {
    public EditImage image;
    public Bitmap bitmap;
    public GridShape gridShape;
    public int gridIndex;
    public int slotIndex = -1;
    public float posX;
    public float posY;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private boolean removeBackground;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public PicItem(Context context) {
        super(context);
    }

    public float getRotationX() { return rotationX; }
    public void setRotationX(float v) { rotationX = v; }
    public float getRotationY() { return rotationY; }
    public void setRotationY(float v) { rotationY = v; }
    public float getRotationZ() { return rotationZ; }
    public void setRotationZ(float v) { rotationZ = v; }
    public boolean isRemoveBackground() { return removeBackground; }
    public void setRemoveBackground(boolean v) { removeBackground = v; }

    @Override
    public void drawItem(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            super.drawItem(canvas);
            return;
        }
        bitmapPaint.setAlpha(getItemAlpha());
        canvas.drawBitmap(bitmap, getMatrix(), bitmapPaint);
    }

    public String getDebugInfo() {
        return "PicItem{grid=" + gridIndex + ", slot=" + slotIndex + ", pos=" + posX + "," + posY
                + ", path=" + (image != null ? image.getDisplayPath() : null) + "}";
    }

    @Override
    public BaseItem copy(Context context) {
        PicItem item = new PicItem(context);
        item.image = image;
        item.bitmap = bitmap;
        item.gridShape = gridShape;
        item.gridIndex = gridIndex;
        item.slotIndex = slotIndex;
        item.posX = posX;
        item.posY = posY;
        item.rotationX = rotationX;
        item.rotationY = rotationY;
        item.rotationZ = rotationZ;
        item.removeBackground = removeBackground;
        item.setMatrix(new android.graphics.Matrix(getMatrix()));
        return item;
    }
}
