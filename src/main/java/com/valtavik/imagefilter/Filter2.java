package com.valtavik.imagefilter;

import android.graphics.Bitmap;

public abstract class Filter2 {
	/**
	 * Shared tag for filter timing log messages.
	 */
	public final String logTag = "ImageFilter";

	/** Runs filterPixels over the bitmap's pixels and returns a new bitmap with the result. */
	public Bitmap applyToBitmap(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = new int[w * h], out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		filterPixels(in, out, w, h);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(out, 0, w, 0, 0, w, h);
		return result;
	}

	public Bitmap filterBitmap(Bitmap src) {
		return applyToBitmap(src);
	}

	/** Without an effect of its own a filter passes the pixels through unchanged. */
	public void filterPixels(int[] inPixels, int[] outPixels, int width, int height) {
		System.arraycopy(inPixels, 0, outPixels, 0, width * height);
	}
}
