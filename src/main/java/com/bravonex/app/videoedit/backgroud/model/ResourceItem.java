/*
 * A background shown from a remote preview: previewUrl is loaded as the thumbnail, and the whole
 * info object goes to onInfoSelected on a tap.
 */
package com.bravonex.app.videoedit.backgroud.model;

import com.bravonex.app.resources.bg.BackgroundResourcesInfo;

public class ResourceItem extends BgItem {

    private BackgroundResourcesInfo info;
    private String previewUrl;

    public ResourceItem(int index, String previewUrl, BackgroundResourcesInfo info) {
        super(index);
        this.info = info;
        this.previewUrl = previewUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public BackgroundResourcesInfo getInfo() {
        return info;
    }
}
