/*
 * Fluent contract for building a cache save: each put encodes one section of an ImageContainer
 * under a caller-chosen name, setContent attaches a separate content payload, and execute starts
 * the write. Every setter returns the request for chaining.
 */
package com.bravonex.app.cache.dispatch;

import com.google.gson.Gson;
import com.bravonex.app.release.ImageContainer;

public interface CacheRequest {

	/**
	 * In the shown implementation the type selects the folder that section files are written to.
	 */
	CacheRequest setType(int type);

	CacheRequest putBackground(String name, Gson gson, ImageContainer container);

	CacheRequest putFolder(String name, Gson gson, ImageContainer container);

	CacheRequest putImages(String name, Gson gson, ImageContainer container);

	CacheRequest putBackUpImages(String name, Gson gson, ImageContainer container);

	CacheRequest putLayout(String name, Gson gson, ImageContainer container);

	CacheRequest putCanvasRatio(String name, Gson gson, ImageContainer container);

	CacheRequest putPicItems(String name, Gson gson, ImageContainer container);

	CacheRequest putStickerItems(String name, Gson gson, ImageContainer container);

	CacheRequest putTextItems(String name, Gson gson, ImageContainer container);

	CacheRequest putTemplateState(String name, Gson gson, ImageContainer container);
	
	CacheRequest putGridState(String name, Gson gson, ImageContainer container);

	CacheRequest putVideoState(String name, Gson gson, ImageContainer container);
	
	CacheRequest setContent(int contentType, Gson gson, ImageContainer container);

	/**
	 * In the shown implementation this returns true once the write thread starts, not when writing
	 * finishes.
	 */
	boolean execute();
}
