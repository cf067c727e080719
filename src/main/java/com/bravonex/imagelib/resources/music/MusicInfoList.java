/*
 * Collects music entries from a JSON response, keeping pinned entries ahead of common ones.
 */
package com.bravonex.imagelib.resources.music;

import java.util.ArrayList;

import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceJsonListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicInfoList extends ArrayList<MusicInfo> implements ResourceJsonListener {
	/**
	 * A stable split: for entries A common, B pinned, C common the list gets B, A, C. Entries are
	 * appended, so successive pages accumulate; a null or empty array, or an element that is not
	 * an object, adds nothing.
	 */
	public void parseArray(JSONArray array, boolean isRemote, boolean firstPage) {
		if (array == null || array.length() == 0) return;
		ArrayList<MusicInfo> svipList = new ArrayList<MusicInfo>();
		ArrayList<MusicInfo> myList = new ArrayList<MusicInfo>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject jObj = array.optJSONObject(i);
			if (jObj == null) continue;

			MusicInfo object = MusicInfo.parseFromJson(jObj, null, isRemote);
			switch (object.type) {
			case BaseResourcesInfo.RESOURCE_TYPE_NEW: {
				svipList.add(object);
				break;
			}

			case BaseResourcesInfo.RESOURCE_TYPE_COMMON:
				myList.add(object);
				break;
			}
		}

		this.addAll(svipList);
		this.addAll(myList);
	}

	@Override
	public void onResult(JSONObject data, boolean isRemote, boolean firstPage, int pageCount) {
		// Expects the entries under data.packages; a missing data object or array leaves the list
		// unchanged.
		JSONObject jData = data.optJSONObject("data");
		if (jData == null) return;

		JSONArray array = jData.optJSONArray("packages");
		if (array != null) {
			parseArray(array, isRemote, firstPage);
		}
	}
}
