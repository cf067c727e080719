/*
 * Process-wide holder for five lists of BaseItem that setItems replaces together. Only the
 * backgrounds, frames and textures lists have getters.
 */
package com.bravonex.app.release;

import java.util.List;

public class ItemCache {

    private List<BaseItem> backgrounds;
    private List<BaseItem> frames;
    private List<BaseItem> textures;
    private List<BaseItem> overlays;
    private List<BaseItem> fonts;

    /**
     * Created eagerly. getInstance recreates it after release, and the new instance's lists stay
     * null until setItems is called again.
     */
    public static ItemCache instance = new ItemCache();

    private ItemCache() {

    }

    public static ItemCache getInstance() {
        if (instance == null)
            instance = new ItemCache();
        return instance;
    }

    public List<BaseItem> getBackgrounds() {
        return backgrounds;
    }

    public List<BaseItem> getFrames() {
        return frames;
    }

    public List<BaseItem> getTextures() {
        return textures;
    }

    public void setItems(List<BaseItem> backgrounds, List<BaseItem> frames,
                         List<BaseItem> textures, List<BaseItem> overlays,
                         List<BaseItem> fonts) {
        this.backgrounds = backgrounds;
        this.frames = frames;
        this.textures = textures;
        this.overlays = overlays;
        this.fonts = fonts;
    }

    /**
     * Drops only the shared reference. Callers still holding the old instance keep seeing its
     * lists.
     */
    public void release() {
        instance = null;
    }
}
