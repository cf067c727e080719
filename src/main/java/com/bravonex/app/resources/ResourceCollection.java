/*
 * Holds the four resource lists parsed from one store response and flattens them on demand.
 */
package com.bravonex.app.resources;

import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;

import java.util.ArrayList;
import java.util.List;

public class ResourceCollection {
    private StickerList stickerResources;
    private BackgroundResourcesList backgroundResources;
    private FilterGroupList filterResources;
    private List<TemplateInfo> templateResources;

    public void setFilterResources(FilterGroupList value) {
        this.filterResources = value;
    }

    public void setStickerResources(StickerList value) {
        this.stickerResources = value;
    }

    public void setBackgroundResources(BackgroundResourcesList value) {
        this.backgroundResources = value;
    }

    public void setTemplateResources(List<TemplateInfo> value) {
        this.templateResources = value;
    }

    /**
     * Builds a new list on each call, in the order stickers, backgrounds, filters, templates. Null
     * lists are skipped, so the result is never null and is empty when nothing was set. The in-app
     * material loader treats an empty result as a failed load.
     */
    public List<BaseResourcesInfo> getAllResources() {
        List<BaseResourcesInfo> allResources = new ArrayList<>();

        if (this.stickerResources != null) {
            allResources.addAll(this.stickerResources);
        }
        if (this.backgroundResources != null) {
            allResources.addAll(this.backgroundResources);
        }
        if (this.filterResources != null) {
            allResources.addAll(this.filterResources);
        }
        if (this.templateResources != null) {
            allResources.addAll(this.templateResources);
        }

        return allResources;
    }
}
