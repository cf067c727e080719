/*
 * Pixelates in place. On each row that is a multiple of cellSize, every pixel takes the color of
 * the nearest cell-start column to its left. Every other row copies the row above it, so each
 * cellSize square takes its top-left color. Color.rgb forces alpha to 255, and applyToBitmap
 * leaves src unrecycled.
 */
package com.valtavik.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class MosaicFilter extends Filter2  {

	protected int cellSize = 4;

	public void setCellSize(int cellSize) {
		this.cellSize = cellSize;
	}

	@Override
	public Bitmap applyToBitmap(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		Bitmap out;
		int[] inPixels = new int[w * h];
		src.getPixels(inPixels, 0, w, 0, 0, w, h);
		filterPixels(inPixels,null,w,h);
	
		out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(inPixels, 0, w, 0, 0, w, h);
		
		System.gc();
		return out;
	}

	@Override
	public void filterPixels(int[] inPixels,int[] outPixels,int width, int height) {
		long t1 = System.currentTimeMillis();
		
		int r, g, b;
		r = g = b = 0;
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				// With cellSize 4, row 0 columns 0 to 3 take column 0's color, columns 4 to 7 take
				// column 4's, and rows 1 to 3 repeat row 0.
				if(y % cellSize == 0) {
					if (x % cellSize == 0) {
						int argb = inPixels[y * width + x];
						r = Color.red(argb);
						g = Color.green(argb);
						b = Color.blue(argb);
					} 
					inPixels[y * width + x] = Color.rgb(r, g, b);
				} else {
					// Works because rows are visited top to bottom, so the row above is already
					// rewritten.
					inPixels[y * width + x] = inPixels[(y - 1) * width + x];
				}
			}
		}
		
		long t2 = System.currentTimeMillis();
		Log.d("ImageFilter","MosaicFilter time=" + (t2 - t1));
	}
}
