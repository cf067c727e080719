/*
 * Takes a list response, passes its "data" object to the held BackgroundResourcesList, then
 * rebuilds that list for the given mode. The rebuild runs even when "data" is missing, so the list
 * is reordered from whatever it already holds.
 */
package com.bravonex.app.resources.bg;

import com.bravonex.baselib.resources.ResourceJsonListener;

import org.json.JSONObject;

public class BackgroundListResponse implements ResourceJsonListener {
    public BackgroundResourcesList list;

    public BackgroundListResponse() {
        list = new BackgroundResourcesList();
    }

    @Override
    public void onResult(JSONObject resultJson, boolean isGlobal, boolean keepOrigin,
            int listMode) {
        JSONObject content = resultJson.optJSONObject("data");
        if(content != null){
            list.onResult(content, isGlobal, keepOrigin, listMode);
        }
        buildList(listMode);
    }

    public void buildList(int listMode){
        list.buildList(listMode);
    }
}
