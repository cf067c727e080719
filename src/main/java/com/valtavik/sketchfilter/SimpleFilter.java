/*
 * ShareInfo step that only rescales the item's bitmap by item.scale; it is built with no activity
 * or handler.
 */
package com.valtavik.sketchfilter;

import android.graphics.Bitmap;

import com.valtavik.imagefilter.BitmapUtils;

public class SimpleFilter extends ShareInfo {
	
	protected SimpleFilter() {
		super(null, null);
	}

	@Override
	public Bitmap process(AdapterItem item) {
		return BitmapUtils.scaleByFactor(item.bitmap, item.scale);
	}
	
}
