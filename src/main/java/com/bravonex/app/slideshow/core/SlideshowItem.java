/*
 * Describes one entry of the template list: SlideshowTemplateManager fills id, resources, folder,
 * type and fromAssets from its built-in table, then may attach a parsed TemplateConfig and raise
 * the status.
 */
package com.bravonex.app.slideshow.core;

import com.bravonex.videolib.model.MvType;

/**
 * Data model for a slideshow template item.
 */
public class SlideshowItem {

    private int id;
    private int titleRes;
    private int thumbRes;
    /**
     * A relative path ending in a separator, such as slideshowtemplate/3/, to which names like
     * template.json are appended; it is opened from assets when fromAssets is true, otherwise as a
     * file path.
     */
    private String folder;
    private TemplateConfig config;
    private boolean fromAssets;
    private MvType type;
    /**
     * Starts at NONE; loading sets COMPLETED when a template's music is absent, lacks a URL or
     * artist, or is already on disk with a matching MD5, and for other available types when the
     * feature gate is ready and enabled.
     */
    private ItemStatus status = ItemStatus.NONE;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getThumbRes() {
        return thumbRes;
    }

    public void setThumbRes(int thumbRes) {
        this.thumbRes = thumbRes;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public TemplateConfig getConfig() {
        return config;
    }

    public void setConfig(TemplateConfig config) {
        this.config = config;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    public MvType getType() {
        return type;
    }

    public void setType(MvType type) {
        this.type = type;
    }

    public ItemStatus getStatus() {
        return status;
    }

    public boolean isCompleted() {
        return status == ItemStatus.COMPLETED;
    }

    public void setStatus(ItemStatus status) {
        this.status = status;
    }

    public enum ItemStatus {
        NONE,
        ING,
        COMPLETED
    }
}
