/*
 * Shows a source bitmap scaled to fit inside the view, and overlays a mask that a MaskProcessor
 * builds from it and renders from the strokes and paths drawn on the view. setSource sizes the
 * bitmap, asks the processor for the base mask and enables editing. Each drawContent then paints
 * the source and a freshly rendered mask with the same matrix, so the two line up.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class MaskView extends DoodleView
{
    private MaskProcessor maskProcessor;
    
    private Bitmap sourceBitmap;
    private Bitmap maskedBitmap;
    private float fitScale = 1.0f;
    /**
     * Reciprocal of fitScale: bitmap pixels per view pixel, passed to both processor calls.
     */
    private float bitmapScale;
    private Matrix drawMatrix = new Matrix();
    private Paint paint = new Paint();
    
    
    public MaskView( Activity context, DoodleView.Callback callback )
    {
        super( context, callback );
    }
    
    public void setSource( Bitmap bitmap, MaskProcessor processor )
    {
        sourceBitmap = bitmap;
        maskProcessor = processor;
        
        fitBitmapToView( bitmap );
        // Must run after fitBitmapToView, because createMask reads the bitmapScale that it sets.
        maskedBitmap = maskProcessor.createMask( bitmap, bitmapScale );
        
        setCanEdit( true );
    }
    
    private void fitBitmapToView( Bitmap bitmap )
    {
        if ( bitmap != null && !bitmap.isRecycled() ) {
            // Takes the smaller of the two ratios so the whole bitmap fits. For a 1000x500 view
            // and a 400x400 bitmap the view is wider, so fitScale = 500/400 = 1.25 and bitmapScale
            // = 0.8.
            if ( getViewWidth() / (float)getViewHeight() > bitmap.getWidth() / (float)bitmap.getHeight() ) {
                fitScale = getViewHeight() * 1.0f / bitmap.getHeight();
                bitmapScale = bitmap.getHeight() * 1.0f / getViewHeight();
            } else {
                fitScale = getViewWidth() * 1.0f / bitmap.getWidth();
                bitmapScale = bitmap.getWidth() * 1.0f / getViewWidth();
            }
            // setScale replaces whatever is already in drawMatrix, so each call holds only the
            // scale for the current bitmap.
            drawMatrix.setScale( fitScale, fitScale );
        }
    }
    
    @Override
    public void drawContent( Canvas canvas )
    {
        if ( sourceBitmap != null ) {
            paint.reset();
            paint.setAntiAlias( true );
            paint.setFilterBitmap( true );
            
            canvas.drawBitmap( sourceBitmap, drawMatrix, paint );
            
            //draw mask part
            Bitmap activeMask = maskProcessor.renderMask( maskedBitmap, paint, drawStrokes, drawPaths, bitmapScale );
            // The rendered mask is drawn with the same matrix as the source and recycled right
            // after, so each draw produces and frees one mask bitmap.
            if ( activeMask != null ) {
                // The paint was handed to renderMask, so it is reset to a known state before the
                // second draw.
                paint.reset();
                paint.setAntiAlias( true );
                paint.setFilterBitmap( true );
                
                canvas.drawBitmap( activeMask, drawMatrix, paint );
                
                activeMask.recycle();
            }
        }
    }
    
    @Override
    public void release()
    {
        super.release();
    }
}
