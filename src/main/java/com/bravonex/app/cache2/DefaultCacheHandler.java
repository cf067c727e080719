/*
 * Routes cache work to a CacheDispatcher for section snapshots and a ContextCacheWriter for event
 * saves, creating each on first use and keeping it for the handler's lifetime.
 */
package com.bravonex.app.cache2;

import android.content.Context;

import com.bravonex.app.cache.dispatch.CacheDispatcher;
import com.bravonex.app.cache2.writer.ContextCacheWriter;
import com.bravonex.app.common.AppConfig;

public class DefaultCacheHandler implements CacheHandler {

	private CacheDispatcher dispatcher;
	private ContextCacheWriter fileWriter;

	@Override
	public void process(int contentType) {
		if (dispatcher == null) {
			dispatcher = new CacheDispatcher();
		}
		
		dispatcher.dispatch(contentType);
	}

	@Override
	public void save(Context context, int eventCode) {
		if (fileWriter == null) {
			fileWriter = new ContextCacheWriter();
		}
		
		// Only save checks AppConfig.cacheDisabled; process dispatches whatever the flag holds.
		if (!AppConfig.cacheDisabled) {
			fileWriter.save(context, eventCode);
		}

	}

}
