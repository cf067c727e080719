/*
 * Remaps each color channel linearly from the input range [inputLow, inputHigh] to the output
 * range [outputLow, outputHigh], where all four are fractions of 255, and keeps alpha.
 * applyToBitmap copies pixels to an array, and filterPixels builds levelTable and rewrites the
 * array in place through mapPixel. The result goes into a new ARGB_8888 bitmap and the source is
 * recycled. levelTable exists only during filterPixels; when it is null, mapPixel returns pixels
 * unchanged.
 */
package com.valtavik.imagefilter;

import android.graphics.Bitmap;
import android.util.Log;

public class LevelsFilter extends Filter2{


	private float inputLow = 0;
	private float inputHigh = 1;
	private float outputLow = 0;
	private float outputHigh = 1;
	/**图像到RGB灰度的映射表*/
	private int[][] levelTable;
	
	@Override
	public Bitmap applyToBitmap(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] inPixels = new int[w * h];
		src.getPixels(inPixels, 0, w, 0, 0, w, h);
		// The result is written back into inPixels, so no output array is passed.
		filterPixels(inPixels,null, w, h);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if(out == null) {
			return src;
		}
		out.setPixels(inPixels, 0, w, 0, 0, w, h);
		src.recycle();
		System.gc();
		return out;
	}

	public void setInputLow(float inputLow) {
		this.inputLow = inputLow;
	}
	
	public void setInputHigh(float inputHigh) {
		this.inputHigh = inputHigh;
	}
	@Override
	public void filterPixels(int[] inPixels,int[] outPixels,int width, int height) {
		long t1 = System.currentTimeMillis();

		PixelHistogram ph = new PixelHistogram(inPixels, 
				width, height, 0, width);
		if(ph.getPixelCount() > 0) {
			// The loop body runs exactly once and ends at break.
			while(true) {
				//初始化levelTable
				levelTable = new int[3][256];
				//对于每一个色阶
				int level = 0;
				// Example: inputLow 0.2 and inputHigh 0.8 give 51 and 204, so level 51 maps to 0,
				// 204 to 255 and 128 to about 128, with values outside the range then passed
				// through ColorMath.clamp.
				float inLow = inputLow * 255;
				float inHigh = inputHigh * 255;
				// Equal bounds would divide by zero, so inHigh is bumped by one.
				if(inLow == inHigh) {
					inHigh++;
				}
				while(level < 256) {
					for(int i = 0; i < 3; i++) {
						float value = (outputLow + (outputHigh - outputLow)
								* (level - inLow) / (inHigh - inLow)) * 255;
						
						levelTable[i][level] = ColorMath.clamp((int)value);
					}
					level++;
				}
				break;
			}
		} else {
			levelTable = null;
		}
		//遍历每一个像素，更新其颜色
		int index = 0;
		for(int row = 0; row < height; row++) {
			for(int col = 0; col < width; col++) {
				inPixels[index] = mapPixel(col, row, inPixels[index]);
				index++;
			}
		}
		levelTable = null;
		long t2 = System.currentTimeMillis();
		Log.d("ImageFilter","LevelsFilter time=" + (t2 - t1));
	}

	public int mapPixel(int x, int y, int oldPixel) {
		if(levelTable == null) {
			return oldPixel;
		}
		int r = (oldPixel & 0x00FF0000) >> 16;
		int g = (oldPixel & 0x0000FF00) >> 8;
		int b = (oldPixel & 0x000000FF);
		
		int a = (oldPixel & 0xFF000000);
		r = levelTable[0][r] << 16;
		g = levelTable[1][g] << 8;
		b = levelTable[2][b];
		return a | r | g | b;
	}
	
	@Override
	public String toString() 
	{
		return "Colors/Levels...";
	}
}
