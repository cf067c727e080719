/*
 * Collects parsed sticker packs into a list, reading the "packages" array of a JSON object or an
 * array appended directly. Each entry goes through StickerInfo.parserJson4Sticker. Packs the user
 * has unlocked, per StickerResourceManager, have their lock state moved forward before being
 * added.
 */
package com.bravonex.app.resources.sticker;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bravonex.baselib.resources.ResourceJsonListener;

public class StickerList extends ArrayList<StickerInfo> implements ResourceJsonListener {

	private static final long serialVersionUID = -9153068248121135819L;

	public void parseArray(JSONArray packages, boolean skipArchiveReady, boolean fromDownload, int resultSourceType) {
		if (packages == null || packages.length() == 0) {
			return;
		}

		// Fetched once per call, so every entry in the array is checked against the same unlocked
		// set.
		final HashSet<String> unlockedPackages = StickerResourceManager.getUnlockedPackages();
		int count = packages.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = packages.optJSONObject(i);
			if (obj != null) {
				StickerInfo desc = StickerInfo.parserJson4Sticker(obj, null, skipArchiveReady);
				if (desc != null) {
					// With source type 1, entries whose archive state is 3 are dropped. Every
					// other source keeps them.
					if ((resultSourceType != 1) || (desc.archieveState != 3)) {
						// Packages the user has already unlocked move to their unlocked lock state.
						switch (desc.getLockState()) {
							// Only lock states 2 and 6 change, to 4 and 7 respectively, and only
							// when the package name is in the unlocked set. Any other state is
							// added as parsed.
							case 2:
								if (unlockedPackages.contains(desc.packageName)) {
									desc.setLockState(4);
								}
								break;
							case 6:
								if (unlockedPackages.contains(desc.packageName)) {
									desc.setLockState(7);
								}
								break;
						}
						add(desc);
					}
				}
			}
		}
	}

	@Override
	public void onResult(JSONObject json, boolean fromDownload, boolean skipArchiveReady, int resultSourceType) {
		// A missing or non-array "packages" key leaves the list unchanged.
		final JSONArray all = json.optJSONArray("packages");
		if (all != null) {
			parseArray(all, fromDownload, skipArchiveReady, resultSourceType);
		}
	}

	public void appendArray(JSONArray array, boolean fromDownload, boolean skipArchiveReady, int resultSourceType) {
		if (array != null) {
			parseArray(array, fromDownload, skipArchiveReady, resultSourceType);
		}
	}

	public void setSourceType(int source) {
	}
}
