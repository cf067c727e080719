/*
 * Recolours a bitmap with Android ColorMatrix objects. The setters turn integer slider values into
 * contrast, saturation and hue-rotation amounts. applyMode rebuilds one or all of three component
 * matrices, multiplies them into combinedMatrix, and draws the source through that filter onto a
 * new bitmap. The component matrices persist between calls, so a mode that rebuilds only one keeps
 * the earlier settings of the others.
 */
package com.valtavik.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ColorAdjustFilter {
	private float contrast = 1.0f;
	private float saturation = 0.0f;
	private float tint = 0.0f;
	
	protected ColorMatrix scaleMatrix;
	protected ColorMatrix saturationMatrix;
	protected ColorMatrix tintMatrix;
	protected ColorMatrix combinedMatrix;

	public void setSaturation(int saturation) {
		this.saturation = (float) ((saturation + 100.0)/200.0 * BitmapUtils.toSaturationFactor(saturation));
	}
	
	public void setTint(int tint) {
		this.tint = tint;
	}
	
	public void setContrast(int contrast) {
		// contrast + 150 is integer arithmetic before the double division: 0 gives 1.0, which is
		// an identity scale, 150 gives 2.0, and -150 gives 0.
		this.contrast = (float) ((contrast + 150)/300.0 * 2.0);
	}
	
	public Bitmap applyMode(Bitmap src, int mode) {
		if(combinedMatrix == null) {
			combinedMatrix = new ColorMatrix();
		}

		if(scaleMatrix == null) {
			scaleMatrix = new ColorMatrix();
		}
		
		if(saturationMatrix == null) {
			saturationMatrix = new ColorMatrix();
		}
		
		if(tintMatrix == null) {
			tintMatrix = new ColorMatrix();
		}
			
		// Mode 3 rebuilds all three matrices, 2 only tint, 1 only contrast and 0 only saturation;
		// any other value rebuilds none. A new ColorMatrix starts as identity.
		switch(mode) {
		case 3: {
			scaleMatrix.reset();
			scaleMatrix.setScale(contrast, contrast, contrast, 1);
			saturationMatrix.reset();
			saturationMatrix.setSaturation(saturation);
			tintMatrix.reset();
			BitmapUtils.setHueRotateMatrix(tintMatrix, tint);
			break;
		}
		case 2: {
			tintMatrix.reset();
			BitmapUtils.setHueRotateMatrix(tintMatrix, tint);
			break;
		}
		case 1: {
			scaleMatrix.reset();
			scaleMatrix.setScale(contrast, contrast, contrast, 1);
			break;
		}
		case 0: {
			saturationMatrix.reset();
			saturationMatrix.setSaturation(saturation);
			break;
		}
		}
		// postConcat yields scale × saturation × tint, so a colour is hue-rotated first, then
		// saturated, then scaled.
		combinedMatrix.reset();
		combinedMatrix.postConcat(tintMatrix);
		combinedMatrix.postConcat(saturationMatrix);
		combinedMatrix.postConcat(scaleMatrix);
		
		// RGB_565 has no alpha channel, so source transparency is lost.
		final Bitmap dstBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColorFilter(new ColorMatrixColorFilter(combinedMatrix));
        canvas.drawBitmap(src, 0, 0, paint);
		
		return dstBitmap;
	}
}
