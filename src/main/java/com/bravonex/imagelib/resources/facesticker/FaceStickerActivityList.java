/*
 * Collects face-sticker activity entries from a server response. onResult takes the "activity"
 * array from the response's "data" object and hands it to addActivities, which parses each object.
 * Entries of type NEW are put ahead of COMMON entries, and each group keeps its JSON order.
 * Entries are appended each time, and the list is never cleared here.
 */
package com.bravonex.imagelib.resources.facesticker;

import java.util.ArrayList;

import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceJsonListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceStickerActivityList extends ArrayList<FaceStickerActivityInfo> implements ResourceJsonListener {
    public static String ACTIVITY_LIST_KEY = "face_sticker_activity_list";

    /**
     * arrayList holds COMMON entries and arrayList2 holds NEW ones, the reverse of
     * FaceStickerList. For [C1, N1, C2] the list gains N1, C1, C2.
     */
    private void addActivities(JSONArray array) {
        if (array == null || array.length() == 0) {
            return;
        }
        ArrayList<FaceStickerActivityInfo> arrayList = new ArrayList<>();
        ArrayList<FaceStickerActivityInfo> arrayList2 = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            FaceStickerActivityInfo faceStickerActivityInfo = FaceStickerActivityInfo.parseJsonForActivity(json, null);
            // parseJsonForActivity does not set type, so the value comes from the base class. An
            // entry whose type is neither COMMON nor NEW is dropped.
            switch (faceStickerActivityInfo.type) {
                case BaseResourcesInfo.RESOURCE_TYPE_COMMON: {
                    arrayList.add(faceStickerActivityInfo);
                    break;
                }
                case BaseResourcesInfo.RESOURCE_TYPE_NEW: {
                    arrayList2.add(faceStickerActivityInfo);
                    break;
                }
            }
        }
        // pinned entries first
        this.addAll(arrayList2);
        this.addAll(arrayList);
    }

    @Override
    public void onResult(JSONObject response, boolean freeCrop, boolean fromCache, int requestType) {
        // response itself must be non-null. A missing "data" object or "activity" array leaves the
        // list unchanged.
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return;
        }
        JSONArray array = data.optJSONArray("activity");
        if (array != null) {
            this.addActivities(array);
        }
    }
}
