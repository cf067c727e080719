/*
 * Holds one parsed promotion: its banner URL, color and name, the four section lists, and an
 * ordered list of data-source adapters. PromotionFetcher fills it through the setters. A section
 * list stays null when its JSON array is absent. The ordered list controls which sections are
 * shown and in what order, while the raw lists keep every parsed entry.
 */
package com.bravonex.app.material.promotion.detail;

import com.bravonex.app.material.promotion.callback.PromotionDataSource;
import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;

import java.util.ArrayList;
import java.util.List;

public class PromotionDetail {
    private StickerList stickers;
    private FilterGroupList filters;
    private BackgroundResourcesList backgrounds;
    /**
     * Parsed template entries from the "posters" array; posters get no lock-state adjustment.
     */
    private List<TemplateInfo> posters;

    private String bannerUrl;
    /**
     * Raw string from the "color" key, stored unparsed.
     */
    private String color;
    /**
     * Taken from the JSON "name" key.
     */
    private String title;
    /**
     * Adapters for the non-empty sections, in the server's "order" sequence, or else a fixed
     * four-entry default that can hold nulls.
     */
    private ArrayList<PromotionDataSource> orderedItems;

    public StickerList getStickers() {
        return stickers;
    }

    public void setStickers(StickerList stickers) {
        this.stickers = stickers;
    }

    public FilterGroupList getFilters() {
        return filters;
    }

    public void setFilters(FilterGroupList filters) {
        this.filters = filters;
    }

    public BackgroundResourcesList getBackgrounds() {
        return backgrounds;
    }

    public void setBackgrounds(BackgroundResourcesList backgrounds) {
        this.backgrounds = backgrounds;
    }

    public List<TemplateInfo> getPosters() {
        return posters;
    }

    public void setPosters(List<TemplateInfo> posters) {
        this.posters = posters;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<PromotionDataSource> getOrderedItems() {
        return orderedItems;
    }

    public void setOrderedItems(ArrayList<PromotionDataSource> orderedItems) {
        this.orderedItems = orderedItems;
    }
}
