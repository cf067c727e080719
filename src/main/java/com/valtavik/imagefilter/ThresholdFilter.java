/*
 * Turns a bitmap into pure black and white. filterBitmap copies the source pixels into an array,
 * and thresholdPixels replaces each pixel in place by comparing its weighted brightness with
 * threshold. The array is then written into a new ARGB_8888 bitmap.
 */
package com.valtavik.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class ThresholdFilter extends Filter2{
    
    /**
     * Cut-off on the 0..255 brightness scale. A level equal to it still maps to black.
     */
    private int threshold = 102;
    
    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }
    
    @Override
    public Bitmap filterBitmap(Bitmap source)
    {
        long startTimeMillis = System.currentTimeMillis();
        
        int width = source.getWidth();
        int height = source.getHeight();         
        int[] pixels =new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are thresholded in place in this copy, so the source bitmap is never
        // modified.
        thresholdPixels(pixels, null, width, height);          
        
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        
        System.gc();
        
        long endTimeMillis = System.currentTimeMillis();
        Log.d("ImageFilter", "ThresholdFilter used time=" + (endTimeMillis - startTimeMillis));

        return result;
    }
    
    public void thresholdPixels(int[] inPixels, int[] outPixels, int width, int height)
    {
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                // The index is row-major even though the loops walk column by column, so every
                // pixel is still visited exactly once.
                int index = y * width + x;
               
                int r = (inPixels[index]&0x00ff0000)>>16;
                int g = (inPixels[index]&0x0000ff00)>>8;
                int b = (inPixels[index]&0x000000ff);

                // weighted brightness in the range 0..255
                int level = (r * 77 + g * 151 + b * 28) >> 8;

                // The weights sum to 256, so pure white gives 255. Example: r=200, g=100, b=50
                // gives (15400+15100+1400)>>8 = 124, which is above the default 102, so the pixel
                // turns white. Alpha is lost because Color.rgb yields an opaque colour.
                inPixels[index] = level <= threshold ? Color.rgb(0, 0, 0) : Color.rgb(255, 255, 255);  
            }
        }
    }
}
