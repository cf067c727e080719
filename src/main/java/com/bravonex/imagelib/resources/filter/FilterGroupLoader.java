/*
 * Wraps a FilterGroupList. onResult passes the response's "data" object on for "packages" parsing,
 * then always calls refresh with resource_end, so the list is rebuilt only when that value is 2.
 */
package com.bravonex.imagelib.resources.filter;

import com.bravonex.baselib.resources.ResourceJsonListener;

import org.json.JSONObject;

public class FilterGroupLoader implements ResourceJsonListener {
    public FilterGroupList groupList = new FilterGroupList();

    @Override
    public void onResult(JSONObject json, boolean isUserLogin, boolean new_resource_start, int resource_end) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            groupList.onResult(data, isUserLogin, new_resource_start, resource_end);
        }
        refreshGroups(resource_end);
    }

    public void refreshGroups(int resourcestatus) {
        groupList.refresh(resourcestatus);
    }
}
