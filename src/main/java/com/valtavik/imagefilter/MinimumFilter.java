/*
 * For each pixel, MIN-combines through ColorMath the neighbors in the rows above and below and in
 * columns up to radius away, clipped at the image edges. It writes to outPixels, which must be
 * non-null and hold at least width * height entries, and leaves inPixels unchanged.
 */
package com.valtavik.imagefilter;

import android.util.Log;

public class MinimumFilter extends Filter2 {


	/**模板的半径*/
	int radius = 1;
	
	public void setRadius(int radius) {
		this.radius = radius;
	}
	
	@Override
	public void filterPixels(int[] inPixels,int[] outPixels,int width, int height) {
		long t1 = System.currentTimeMillis();
		int value, index = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The combination starts from -1, an int with all bits set.
				value = -1;
				// The vertical span is always one row each way, whatever radius is.
				for(int dy = -1; dy <= 1; dy++) {
					int yIndex = y + dy;
					if(yIndex < 0 || yIndex >= height) {
						continue;
					}
					int sampleIndex = yIndex * width;
					for(int dx = -radius; dx <= radius; dx++) {
						int xIndex = x + dx;
						if (xIndex < 0 || xIndex >= width) {
							continue;
						}
						value = ColorMath.combinePixels(value, inPixels[xIndex + sampleIndex], ColorMath.MIN);
					}
				}
				outPixels[index] = value;
				index++;
			}
		}
		long t2 = System.currentTimeMillis();
		Log.d("ImageFilter","MinimumFilter time=" + (t2 - t1));
	}
	
	@Override
	public String toString() {
		return "Blur/Minimum";
	}
}
