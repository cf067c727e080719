/*
 * Gives a scaled copy of the item's bitmap a painted look. A smart blur, reused from a temp image
 * when cached, is hue-shifted and saturated. An outline of the scaled image is thresholded,
 * screened with a watercolour texture and merged with the blur using LIGHTEN. Levels and extra
 * saturation finish the result. Progress goes to the handler at fixed stages, and during the blur
 * this object sits in FilterLib.activeListener so setAmount can report blur progress.
 */
package com.valtavik.sketchfilter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valtavik.imagefilter.Adjustable;
import com.valtavik.imagefilter.BitmapUtils;
import com.valtavik.imagefilter.FilterLib;
import com.valtavik.imagefilter.LevelsFilter;
import com.valtavik.imagefilter.OutlineFilter;
import com.valtavik.imagefilter.SmartBlurFilter;
import com.valtavik.imagefilter.ThresholdFilter;
import com.valtavik.sketch.file.AppUtils;

import java.io.IOException;

public class GouacheFilter extends ShareInfo implements Adjustable {

	/**
	 * Threshold level passed to ThresholdFilter for the outline.
	 */
	int strength = 100;
	int taskId;
	
	public GouacheFilter(Activity activity, Handler handler) {
		super(activity, handler);
	}

	@Override
	public Bitmap process(AdapterItem item) {

		long startTime = System.currentTimeMillis();
		Bitmap result;
		Bitmap scaledBitmap = BitmapUtils.scaleByFactor(item.bitmap, item.scale);
		// Only a newly created scaled bitmap lets the original be recycled; the field is nulled so
		// nothing reuses it.
		if(scaledBitmap != item.bitmap) {
			item.bitmap.recycle();
			item.bitmap = null;
		}
		taskId = item.taskId;
		sendProgress(item.taskId, 1001, 10.0);
		

		sendProgress(item.taskId, 1002, 20.0, "smartblur");
		FilterLib.activeListener = this;
		int minDim = Math.min(scaledBitmap.getWidth(), scaledBitmap.getHeight());
		Bitmap smartBlur = null;
		// Full-size and scaled runs cache under different names, so neither loads the other's
		// result.
		String imageName = item.scale == 1.0 ? "smartblur.png" : "smartblurscale.png";
		// reuse the cached smart blur result when one was saved before
		smartBlur = AppUtils.loadTempImage(activity,imageName,tempDirName, minDim);
		if(smartBlur == null) {
			SmartBlurFilter smartBlurFilter = new SmartBlurFilter(this);
			smartBlurFilter.setRadius(40);
			smartBlurFilter.setThreshold(40);
			smartBlurFilter.setPasses(30);
			smartBlur = smartBlurFilter.apply(scaledBitmap);
			// A failed save is reported to the handler, but the freshly computed blur is still
			// used.
			try {
				AppUtils.saveTempImage(activity, smartBlur, imageName, tempDirName);
			} catch (IOException e) {
				e.printStackTrace();
				Message msg = Message.obtain(handler, Integer.valueOf("" + e.getMessage()), (e.getCause() != null)? e.getCause().getMessage() : "");
				handler.sendMessage(msg);
			}
		}
		
		sendProgress(item.taskId, 1003, 60.0);
		smartBlur = BitmapUtils.applyHueRotation(smartBlur, 10.0f);
		BitmapUtils.fillWithAlpha(smartBlur, 255, 10.0f);
		
		Bitmap saturation = BitmapUtils.applySaturation(smartBlur, 5);

		Bitmap outline = new OutlineFilter().apply(scaledBitmap);
		// The outline above is the scaled bitmap's last use, so it can be freed here.
		scaledBitmap.recycle();
		sendProgress(item.taskId, 1004, 80.0);

		ThresholdFilter thresholdFilter = new ThresholdFilter();
		thresholdFilter.setThreshold(strength);
		outline = thresholdFilter.filterBitmap(outline);

		final String fileName = TextureResolver.resolvePath(outline, "watercolor_1_480.jpg", "watercolor_1.jpg");

		BitmapUtils.drawFileWithMode(AppUtils.getSketchDirPath(fileName), outline, PorterDuff.Mode.SCREEN);

		Bitmap outlineAlpha = BitmapUtils.applyAlphaPercent(outline,50);

		// Only outlineAlpha is used after this call, so saturation is recycled straight away.
		BitmapUtils.drawBitmapWithMode(saturation,outlineAlpha,PorterDuff.Mode.LIGHTEN);
		saturation.recycle();

		sendProgress(item.taskId, 1005, 90.0);
		LevelsFilter levels = new LevelsFilter();
		// Levels inputs are fractions of 0..1: 50 and 240 out of 255.
		levels.setInputLow(50.0f / 255.0f);
		levels.setInputHigh(240.0f / 255.0f);
		result = levels.applyToBitmap(outlineAlpha);

		result = BitmapUtils.applySaturation(result, 20);
		FilterLib.activeListener = null;
		
		System.gc();
		long elapsed = System.currentTimeMillis() - startTime;
		Log.d("SketchFilter", "GouacheFilter time=" + elapsed);
		return result;
	}
	
	@Override
	public void setAmount(int val) {
		// With no task recorded, the raw value is sent; otherwise 0..100 maps onto 20..70, so 50
		// gives 45.
		if(taskId == 0) {
			sendProgress(taskId, 1002, val, "smartblur");
		} else {
			sendProgress(taskId, 1002, (int) ( ( ( (double) val )/100.0)*50.0 + 20), "smartblur");
		}
	}

	
}
