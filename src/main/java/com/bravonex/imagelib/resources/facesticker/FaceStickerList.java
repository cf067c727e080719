/*
 * Collects face-sticker packages from a server response. onResult takes the "packages" array from
 * the response's "data" object and passes it, along with the freeCrop flag, to addPackages.
 * addPackages parses each object with parseJsonForFaceSticker and appends pinned (NEW) entries
 * ahead of COMMON ones, each group keeping its JSON order. Earlier contents are kept, so repeated
 * calls keep appending.
 */
package com.bravonex.imagelib.resources.facesticker;

import java.util.ArrayList;

import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceJsonListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceStickerList extends ArrayList<FaceStickerInfo>
        implements ResourceJsonListener {
    /**
     * Fixed because ArrayList is Serializable, so saved instances of this class stay readable.
     */
    private static final long serialVersionUID = -8115339865838250742L;

    /**
     * Here arrayList holds NEW entries and arrayList2 holds COMMON ones, the reverse of
     * FaceStickerActivityList. For [C1, N1, N2] the list gains N1, N2, C1.
     */
    public void addPackages(JSONArray array, boolean freeCrop, boolean fromCache) {
        if (array == null || array.length() == 0) {
            return;
        }
        ArrayList<FaceStickerInfo> arrayList = new ArrayList<FaceStickerInfo>();
        ArrayList<FaceStickerInfo> arrayList2 = new ArrayList<FaceStickerInfo>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            FaceStickerInfo faceStickerInfo = FaceStickerInfo.parseJsonForFaceSticker(json, null, freeCrop);
            // parseJsonForFaceSticker always sets one of these two types, so no parsed entry is
            // dropped.
            switch (faceStickerInfo.type) {
                case BaseResourcesInfo.RESOURCE_TYPE_COMMON: {
                    arrayList2.add(faceStickerInfo);
                    break;
                }
                case BaseResourcesInfo.RESOURCE_TYPE_NEW: {
                    arrayList.add(faceStickerInfo);
                    break;
                }
            }
        }
        // pinned entries first
        this.addAll(arrayList);
        this.addAll(arrayList2);
    }

    @Override
    public void onResult(JSONObject response, boolean freeCrop, boolean fromCache, int requestType) {
        // response must be non-null. A missing "data" object or "packages" array leaves the list
        // unchanged.
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return;
        }
        JSONArray array = data.optJSONArray("packages");
        if (array != null) {
            this.addPackages(array, freeCrop, fromCache);
        }
    }
}
