/*
 * Splits a catalogue reply into its two parts. The "data" object's "packages" array goes to a
 * StickerList. Its "tags" array becomes StickerTagInfo entries, kept only when they list at least
 * one package.
 */
package com.bravonex.app.resources.sticker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bravonex.baselib.resources.ResourceJsonListener;

public class StickerListParser implements ResourceJsonListener {
	public ArrayList<StickerTagInfo> tags;
	public StickerList stickers = new StickerList();

	@Override
	public void onResult(JSONObject json, boolean fromDownload, boolean skipArchiveReady, int resultSourceType) {
		// Without a "data" object, stickers stays empty and tags stays null.
		final JSONObject data = json.optJSONObject("data");
		if (data != null) {
			stickers.onResult(data, fromDownload, skipArchiveReady, resultSourceType);
			tags = parseTags(data.optJSONArray("tags"));
		}
		this.setSourceType(resultSourceType);
	}

	private ArrayList<StickerTagInfo> parseTags(JSONArray jsonArray) {
		ArrayList<StickerTagInfo> res = new ArrayList<>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				if (obj != null) {
					StickerTagInfo t = StickerTagInfo.parserJson4StickerTagInfo(obj);
					// Tags that fail to parse or list no packages are skipped, so callers never
					// see empty categories.
					if (t != null && t.packages != null && t.packages.size() > 0) {
						res.add(t);
					}
				}
			}
		}
		return res;
	}

	public void setSourceType(int source) {
		stickers.setSourceType(source);
	}
}
