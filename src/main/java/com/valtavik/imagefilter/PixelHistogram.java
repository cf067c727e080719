/*
 * Collects 256-bin red, green and blue histograms over a pixel window. From these it derives, for
 * each channel, the lowest and highest used value, the smallest and largest bin count and the
 * mean. Slot 3 of the value arrays holds the extremes over all channels.
 */
package com.valtavik.imagefilter;

import java.lang.reflect.Array;

public class PixelHistogram {
	protected int[][] histogram = null;
	protected int pixelCount = 0;
	protected boolean grayscale = true;
	
	protected int[] minValues = null;
	protected int[] maxValues = null;
	protected int[] minBinCounts = null;
	protected int[] maxBinCounts = null;
	protected float[] means = null;

	public PixelHistogram() {
		
	}
	public PixelHistogram(int[] pixels, int width, int height, int offset, int scansize) {
		histogram = (int[][])Array.newInstance(Integer.TYPE, 3, 256);
		minValues = new int[4];
		maxValues = new int[4];
		minBinCounts = new int[3];
		maxBinCounts = new int[3];
		means = new float[3];
		pixelCount = width*height;
		
		grayscale = true;
		
		for (int y = 0; y < height; y++) {
			// offset and scansize let the window be a sub-rectangle of a larger array: each row
			// starts scansize entries after the previous one.
			int index = offset + y*scansize;
		for (int x = 0; x < width; x++) {
			int a = pixels[index];
			histogram[0][ (a>>16)&0xff ]++;
			histogram[1][ (a>>8)&0xff ]++;
			histogram[2][ (a>>0)&0xff ]++;
			index++;
		}
		}

		for(int i=0; i<256; i++) {
			// Judged from bin counts alone, not pixel by pixel.
			if(histogram[0][i] != histogram[1][i] || histogram[1][i] != histogram[2][i]) {
				grayscale = false;
				break;
			}
		}

		for(int i=0; i<3; i++) {
			int j;
			for(j=0; j<256; j++) {
				if(histogram[i][j]>0) {
					minValues[i] = j;
					break;
				}
				}
			
			for(j=255; j>=0; j--) {
				if(histogram[i][j]>0) {
					maxValues[i] = j;
					break;
				}
				}
			
			// Empty bins count too, so the minimum is 0 whenever some value never occurs.
			minBinCounts[i] = Integer.MAX_VALUE;
			maxBinCounts[i] = 0;
			
			for(j=0; j<256; j++) {
				minBinCounts[i] = Math.min(minBinCounts[i], histogram[i][j]);
				maxBinCounts[i] = Math.max(maxBinCounts[i], histogram[i][j]);
				means[i] += (float)(histogram[i][j]*j);
				}
			// With zero pixels this is 0/0, and the means become NaN.
			means[i] /= (float)pixelCount;
			}
		minValues[3] = Math.min(Math.min(minValues[0], minValues[1]), minValues[2]);
		maxValues[3] = Math.max(Math.max(maxValues[0], maxValues[1]), maxValues[2]);
	}

	public int getPixelCount() { return pixelCount; }

}
