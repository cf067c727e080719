/*
 * Snapshots the shared ImageContainer into named JSON sections and writes them to backup storage
 * without blocking the caller. dispatch chooses the sections from AppConfig.mode, fills a
 * RequestBuilder obtained from newRequest, and calls execute, which hands the builder's map and
 * content string to a SaveThread. Encoding runs on the caller's thread; only the file writes run
 * on the new thread, through BackupFiles.saveFile for each section and then BackupFiles.saveString
 * for the content.
 */
package com.bravonex.app.cache.dispatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bravonex.app.cache.section.AppModeCodec;
import com.bravonex.app.cache.section.BackUpImagesCodec;
import com.bravonex.app.cache.section.BackgroundCodec;
import com.bravonex.app.cache.section.CanvasRatioCodec;
import com.bravonex.app.cache.section.FolderCodec;
import com.bravonex.app.cache.section.GridStateCodec;
import com.bravonex.app.cache.section.ImagesCodec;
import com.bravonex.app.cache.section.LayoutCodec;
import com.bravonex.app.cache.section.PicItemCodec;
import com.bravonex.app.cache.section.StickerItemCodec;
import com.bravonex.app.cache.section.TemplateStateCodec;
import com.bravonex.app.cache.section.TextItemCodec;
import com.bravonex.app.cache.section.VideoStateCodec;
import com.bravonex.app.cache2.BackupFiles;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.ImageContainer;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class CacheDispatcher {

	/**
	 * Carries one request's data to a background thread; the fields are set once in the
	 * constructor and only read in run.
	 */
	private static class SaveThread extends Thread {
		private HashMap<String, String> entries;
		private int type;
		private int contentType;
		private String contentJson;

		public SaveThread(int type, HashMap<String, String> entries, int contentType, String contentJson) {
			this.type = type;
			this.entries = entries;
			this.contentType = contentType;
			this.contentJson = contentJson;
		}

		@Override
		public void run() {
			super.run();

			// A null map also skips the content write, since this return comes before saveString.
			if (entries == null) {
				return;
			}

			Set<Entry<String, String>> jsons = entries.entrySet();

			// Each entry becomes a file named by its key inside a subfolder named after type, so
			// with type 1 the key "e" is written to the subfolder 1 of the backup directory.
			for (Entry<String, String> json : jsons) {
				BackupFiles.saveFile(type, json.getKey(), json.getValue());
			}

			// Written after all the sections; a null contentJson, as in modes 2 and 3, makes
			// saveString return without writing.
			BackupFiles.saveString(contentType, contentJson);
		}
	}

	public void dispatch(int contentType) {

		// Modes 9 and 10 save nothing at all, not even the shared sections.
		if (AppConfig.mode == 9 || AppConfig.mode == 10) {
			return;
		}

		final ImageContainer container = ImageContainer.getInstance();

		// Enabling special floating point values lets NaN and infinite floats in the container
		// serialize instead of making Gson throw.
		final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

		CacheRequest request = newRequest();

		// These four sections are encoded for every mode that gets past the check above; the mode
		// also becomes the type that picks the section subfolder.
		request.setType(AppConfig.mode).putFolder("b", gson, container)
				.putImages("c", gson, container)
				.putBackUpImages("l", gson, container)
				.putBackground("a", gson, container);

		switch (AppConfig.mode) {
			case 1:
				request.putCanvasRatio("e", gson, container)
						.putPicItems("f", gson, container)
						.putStickerItems("g", gson, container)
						.putTextItems("h", gson, container);
				break;

			case 0:
			case 5:
				request.putLayout("d", gson, container)
						.putStickerItems("g", gson, container)
						.putTextItems("h", gson, container);
				// Grid state is stored only when the container's grid mode is 4; otherwise key "j"
				// is absent from this request.
				if (container.getGridMode() == 4) {
					request.putGridState("j", gson, container);
				}
				break;

			case 4:
				request.putLayout("d", gson, container)
						.putTemplateState("i", gson, container)
						.putStickerItems("g", gson, container)
						.putTextItems("h", gson, container);
				break;

			case 2:
			case 3:
				// these modes save only the shared sections, without the content file
				request.execute();
				return;

			case 6:
				request.putVideoState("k", gson, container);
				break;

			// Any other mode returns before execute, so the four sections already encoded above
			// are dropped without being written.
			default:
				return;
		}

		// setContent has to run before execute because the SaveThread receives contentType and
		// contentJson when it is constructed.
		request.setContent(contentType, gson, container).execute();

	}

	/**
	 * Each call yields a new builder with an empty map, so separate dispatch calls never share
	 * entries.
	 */
	public CacheRequest newRequest() {
		return new RequestBuilder();
	}


	/**
	 * Collects encoded sections in a map keyed by the given name; putting the same name twice
	 * keeps only the last value. Each put encodes immediately on the calling thread and returns
	 * this for chaining.
	 */
	public final class RequestBuilder implements CacheRequest {

		private final HashMap<String, String> entries = new HashMap<>();
		private int type;
		private int contentType;
		private String contentJson;

		public RequestBuilder() {
		}

		@Override
		public CacheRequest setType(int type) {
			this.type = type;
			return this;
		}


		@Override
		public CacheRequest putBackground(String name, Gson gson, ImageContainer container) {
			String value = BackgroundCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putFolder(String name, Gson gson, ImageContainer container) {
			String value = FolderCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putImages(String name, Gson gson, ImageContainer container) {
			String value = ImagesCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putBackUpImages(String name, Gson gson, ImageContainer container) {
			String value = BackUpImagesCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putLayout(String name, Gson gson, ImageContainer container) {
			String value = LayoutCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putCanvasRatio(String name, Gson gson, ImageContainer container) {
			String value = CanvasRatioCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putPicItems(String name, Gson gson, ImageContainer container) {
			String value = PicItemCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putStickerItems(String name, Gson gson, ImageContainer container) {
			String value = StickerItemCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putTextItems(String name, Gson gson, ImageContainer container) {
			String value = TextItemCodec.encode(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putTemplateState(String name, Gson gson, ImageContainer container) {
			String value = TemplateStateCodec.toJson(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putGridState(String name, Gson gson, ImageContainer container) {
			String value = GridStateCodec.toJson(gson, container);
			entries.put(name, value);
			return this;
		}

		@Override
		public CacheRequest putVideoState(String name, Gson gson, ImageContainer container) {
			entries.put(name, VideoStateCodec.toJson(gson, container));
			return this;
		}

		@Override
		public CacheRequest setContent(int type, Gson gson, ImageContainer container) {
			// The content is kept apart from the section map and is later written to its own file
			// named after this type.
			contentType = type;
			contentJson = AppModeCodec.encode(gson, container);
			return this;
		}

		@Override
		public boolean execute() {
			// Returns true as soon as the thread starts, so the result says nothing about whether
			// any file was written.
			SaveThread saveThread = new SaveThread(type, entries, contentType, contentJson);
			saveThread.start();
			return true;
		}
	}

}
