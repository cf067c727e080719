/*
 * Contract for starting cache snapshots by content type and saves by event code.
 */
package com.bravonex.app.cache2;

import android.content.Context;

public interface CacheHandler {
	void process(int contentType);
	
	void save(Context context, int eventCode);
}
