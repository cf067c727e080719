/*
 * Reduces a bitmap to a limited palette. quantize copies the pixels into an ARGB array, and
 * quantizePixels hands the stored colour count and dither flags to quantizeWithDither. That method
 * has a PaletteQuantizer build a palette from every input pixel, then replaces each pixel with its
 * palette entry, either independently or with error diffusion along rows that may alternate
 * direction. The output fills a new ARGB_8888 bitmap.
 */
package com.valtavik.imagefilter;

import android.graphics.Bitmap;
import android.util.Log;

public class ColorQuantizeFilter extends Filter2 {
	/**
	 * 3×3 weights around the current pixel, indexed (row+1)*3+(col+1); they sum to 16, matching
	 * errorDivisor, so the whole error is shared out.
	 */
	protected static final int[] DIFFUSION_WEIGHTS = { 
		0, 0, 0, 
		0, 0, 7,
		3, 5, 1,
	};

	private int errorDivisor = 16;
	private int colorCount = 256;
	private boolean serpentine = true;
	private boolean dither;
	
	public Bitmap quantize(Bitmap source) {
		long startTime = System.currentTimeMillis();
		int w, h;
		w = source.getWidth();
		h = source.getHeight();
		int[] inPixels = new int[w*h];
		int[] outPixels = new int[w*h];
		source.getPixels(inPixels, 0, w, 0, 0, w, h);
		quantizePixels(inPixels, outPixels, w, h);
		System.gc();
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(outPixels, 0, w, 0, 0, w, h);
		System.gc();
		long elapsed = System.currentTimeMillis() - startTime;
		Log.d(logTag, "ColorQuantizeFilter time=" + elapsed);
		return result;
	}
	
	public void setColorCount(int colorCount) {
		// Clamped to 8..256: 4 becomes 8 and 300 becomes 256.
		this.colorCount = Math.min(Math.max(colorCount, 8), 256);
	}

	public void quantizeWithDither(int[] inPixels, int[] outPixels, int width, int height, int colorCount, boolean dither, boolean serpentine) {
		int count = width*height;
		
		ColorQuantizer quantizer = new PaletteQuantizer();
		quantizer.setColorCount(colorCount);
		quantizer.build(inPixels, 0, count);
		int[] table = quantizer.getPalette();
		
		if (!dither) {
			for (int i = 0; i < count; i++) 
				outPixels[i] = table[quantizer.findIndex(inPixels[i])];
		} else {
			for (int y = 0; y < height; y++) {
				// With serpentine on, odd rows run right to left, starting from the row's last
				// pixel.
				boolean reverse = serpentine && (y&1) == 1;
				int index, direction;
				if (reverse) {
					index = y*width+width-1;
					direction = -1;
				} else {
					index = y*width;
					direction = 1;
				}
				for (int x = 0; x < width; x++) {
					// When dithering, inPixels is changed in place, so this value already carries
					// error pushed from earlier pixels.
					int argb = inPixels[index];
					int rgb = table[quantizer.findIndex(argb)];
	
					 outPixels[index] = rgb;
	
					int r1 = (argb>>16)&0xff;
					int g1 = (argb>>8)&0xff;
					int b1 = argb&0xff;
	
					int r2 = (rgb>>16)&0xff;
					int g2 = (rgb>>8)&0xff;
					int b2 = rgb&0xff;
	
					int er = r1-r2;
					int eg = g1-g2;
					int eb = b1-b2;
	
					for (int i = -1; i <= 1; i++) {
						int iy = i+y;
						if (0 <= iy && iy < height) {
							for (int j = -1; j <= 1; j++) {
								int jx = j+x;
								if (0 <= jx && jx < width) {
									int w;
	
									if(reverse)
										w = DIFFUSION_WEIGHTS[(i+1)*3-j+1];
									else
										w = DIFFUSION_WEIGHTS[(i+1)*3+j+1];
	
									// Zero weights, which include the centre and the whole upper
									// row, skip the neighbour entirely; the bounds checks above
									// drop shares that would fall outside the image.
									if (w != 0) {
										if (reverse)
											rgb = inPixels[index + i*width - j];
										else
											rgb = inPixels[index + i*width + j];
										r1 = (rgb >> 16) & 0xff;
										g1 = (rgb >> 8) & 0xff;
										b1 = rgb & 0xff;
										// Integer division truncates toward zero: er = 16 with w =
										// 7 adds 7, but er = -3 with w = 1 adds nothing.
										r1 += er*w/errorDivisor;
										g1 += eg*w/errorDivisor;
										b1 += eb*w/errorDivisor;
										// The rebuilt neighbour value carries no alpha bits.
										rgb = (ColorMath.clamp(r1)<<16)|(ColorMath.clamp(g1)<<8)|ColorMath.clamp(b1);
										if (reverse)
											inPixels[index + i*width - j] = rgb;
										else
											inPixels[index + i*width + j] = rgb;
									}
								}
							}
						}
					}
					
					index += direction;
				}
			}
		}
	}

	public void quantizePixels(int[] inPixels, int[] outPixels, int width, int height) {
		long startTime = System.currentTimeMillis();
		quantizeWithDither(inPixels, outPixels, width, height, colorCount ,dither,serpentine);
		long elapsed = System.currentTimeMillis() - startTime;
		Log.d(logTag, "ColorQuantizeFilter time=" + elapsed);
	}
	@Override
	public String toString() {
		return "Colors/Quantize...";
	}
}
