/*
 * Parses a store JSON response into the ResourceCollection held in the collection field, which the
 * loader callback reads after onResult returns.
 */
package com.bravonex.app.resources;

import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.baselib.resources.ResourceJsonListener;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;

import java.util.List;

import org.json.JSONObject;

public class ResourceInfoParser implements ResourceJsonListener {
    ResourceCollection collection = new ResourceCollection();

    @Override
    public void onResult(JSONObject json, boolean isChanged, boolean isOffline, int kind) {
        // Without a "data" object nothing is set, so all four lists stay null and getAllResources
        // returns an empty list.
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            StickerList stickerList = new StickerList();
            // optJSONArray returns null for a missing key, so each list parser receives null when
            // its section is absent.
            stickerList.appendArray(dataObj.optJSONArray("stickers"), isChanged, isOffline, kind);
            collection.setStickerResources(stickerList);

            BackgroundResourcesList bgList = new BackgroundResourcesList();
            bgList.parseIfPresent(dataObj.optJSONArray("bg"), isChanged, isOffline, kind);
            collection.setBackgroundResources(bgList);

            FilterGroupList filterGroupList = new FilterGroupList();
            filterGroupList.loadGroupArray(dataObj.optJSONArray("filter"), isChanged, isOffline, kind);
            collection.setFilterResources(filterGroupList);

            // Unlike the other sections, templates ignore isChanged, isOffline and kind; this call
            // passes fixed false and -1 instead.
            List<TemplateInfo> templateList = LocalTemplateChecker.parseTemplateList(dataObj.optJSONArray("poster"), false, -1);
            collection.setTemplateResources(templateList);
        }
    }
}
