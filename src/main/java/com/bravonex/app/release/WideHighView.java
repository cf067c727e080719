/*
 * Draws one image item at a fixed view size. The image is scaled to cover the view, then
 * transformed by the item's own per-axis scale, rotation, zoom and offset. In share mode, once the
 * image is ready, dragging moves the item by changing its offsetX and offsetY and requests
 * redraws. onDraw rebuilds the matrix from these values on every pass. The grid and layout hooks
 * inherited from BaseView keep no state here.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.view.MotionEvent;

public class WideHighView extends BaseView{
    private Matrix drawMatrix = new Matrix();
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);

    public WideHighView(Context context, Layer layer, ImageItem image, int viewWidth, int viewHeight, float page_id, boolean is_share) {
        super(context);
        // The layer type is only configured on API levels above Gingerbread MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            com.bravonex.app.common.ViewLayerUtils.configureLayerType(this);
        }
        this.context = context;
        this.layer = layer;
        this.image = image;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.isShare = is_share;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always reports the size given to the constructor, whatever the parent's measure specs
        // allow.
        super.setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside share mode, or before the image is ready, touches go to the default handling and
        // the image never moves.
        if(!imageReady || !isShare) {
            return super.onTouchEvent(event);
        }

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used, so the deltas don't depend on where the view
                // sits on screen.
                lastX = event.getRawX();
                lastY = event.getRawY();
                currentX = lastX;
                currentY = lastY;
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = event.getRawX();
                currentY = event.getRawY();

                image.offsetX += (int) (currentX - lastX);
                image.offsetY += (int) (currentY - lastY);
                lastX = currentX;
                lastY = currentY;

                // A redraw is requested only when more than 200 ms have passed since lastDrawTime;
                // offsets still accumulate between redraws.
                if(System.currentTimeMillis() - lastDrawTime > 200)
                    invalidate();
                break;
            default:
                // Any other action, including ACTION_UP, is reported as not handled.
                return false;
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!imageReady || bitmap == null || bitmap.isRecycled())
            return;

        if(drawMatrix != null) {
            // The cover scale is recomputed on each draw, so a new bitmap or view size takes
            // effect on the next frame.
            updateScale(viewWidth, viewHeight, bitmap);
            drawMatrix.reset();
            // Order matters. Per-axis scale and rotation act around the bitmap centre, then the
            // uniform zoom scales about the origin, and the translate below moves the centre to
            // the view centre plus the offset.
            drawMatrix.postScale(image.scaleX, image.scaleY, bitmap.getWidth()/2f, bitmap.getHeight()/2f);
            drawMatrix.postRotate(image.rotation, bitmap.getWidth()/2f, bitmap.getHeight()/2f);
            drawMatrix.postScale(image.scale * fitScale, image.scale * fitScale);

            // Example: a 400x400 bitmap in a 1000x500 view, with fitScale 2.5, scale 1 and no
            // offset, gives x = 0 - 200*2.5 + 500 = 0 and y = 0 - 500 + 250 = -250. The 1000x1000
            // image is centred and overflows 250 px above and below.
            float x = image.offsetX - ( bitmap.getWidth()/2f) * image.scale * fitScale +  viewWidth/2f;
            float y = image.offsetY - ( bitmap.getHeight()/2f ) * image.scale * fitScale + viewHeight/2f;

            drawMatrix.postTranslate(x, y);
            canvas.setDrawFilter(drawFilter);
            canvas.drawBitmap(bitmap, drawMatrix, null);
        }

        super.onDraw(canvas);
    }

    @Override
    public void updateScale(float width, float height, Bitmap bitmap) {
        updateScaleForMode(width, height, bitmap, 2);
    }

    @Override
    public void updateScaleForMode(float width, float height, Bitmap bitmap, int bitmap_w_h) {
        if(bitmap == null || bitmap.isRecycled())
            return;

        // Takes the larger of the two ratios so the bitmap covers the whole view. It reads the
        // viewWidth and viewHeight fields, not the width and height arguments. For a 1000x500 view
        // and a 400x400 bitmap, fitScale = 1000/400 = 2.5.
        if(viewWidth/(float)viewHeight > bitmap.getWidth()/(float)bitmap.getHeight()) {
            fitScale = viewWidth*1.0f / bitmap.getWidth();
        } else {
            fitScale = viewHeight*1.0f / bitmap.getHeight();
        }
    }

    /**
     * The grid setters below leave the view unchanged, and the grid getters return 0.
     */
    @Override
    public void setGridScale(float grid_scale) {

    }

    @Override
    public void setGridOffsetX(float offsetX) {

    }

    @Override
    public void setGridOffsetY(float offsetY) {

    }

    @Override
    public void setGridRotationDegrees(float degrees) {

    }

    @Override
    public void setLayoutIndex(String grid_index) {

    }

    @Override
    public void setFitMode(boolean is_fit) {

    }

    @Override
    public float getGridScale() {
        return 0;
    }

    @Override
    public float getGridOffsetX() {
        return 0;
    }

    @Override
    public float getGridOffsetY() {
        return 0;
    }

    @Override
    public float getGridRotationDegrees() {
        return 0;
    }

    @Override
    public int getViewWidth() {
        return viewWidth;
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
    public int getLayoutWidth() {
        return layoutWidth;
    }

    @Override
    public int getLayoutHeight() {
        return layoutHeight;
    }

    @Override
    public String getLayoutIndex() {
        return null;
    }

    @Override
    public void setMaskBitmap(Bitmap bitmap) {

    }

    @Override
    public void resetLayout() {

    }

    /**
     * Only swaps the item; the next onDraw picks up its scale, rotation and offsets.
     */
    @Override
    public void setImage(ImageItem image) {
        this.image = image;
    }

    @Override
    public void setShareMode(boolean is_share) {

    }

    @Override
    public void setLayer(Layer layer, int x, int y, int w, int h) {

    }

    @Override
    public void refreshLayout() {

    }

    @Override
    public void releaseLayout() {

    }
}
