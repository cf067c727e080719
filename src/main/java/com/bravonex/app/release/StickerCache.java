/*
 * Process-wide singleton that keeps two lists for stickers, their names and the StickerItem
 * objects. removeNameAndSticker treats the same index in both lists as one entry, while
 * removeSticker finds the name by the sticker's image path.
 */
package com.bravonex.app.release;

import java.util.ArrayList;

public class StickerCache {

    private static StickerCache instance = new StickerCache();
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<StickerItem> stickers = new ArrayList<>();

    private StickerCache() {

    }

    public static StickerCache getInstance() {
        if (instance == null)
            instance = new StickerCache();
        return instance;
    }

    /**
     * Returns the stored list itself, so changes made by callers reach the cache.
     */
    public ArrayList<String> getNames() {
        return names;
    }

    public void addName(String name) {
        names.add(name);
    }

    public void removeName(String name) {
        int position = names.indexOf(name);
        names.remove(position);
    }

    /**
     * An unknown id changes nothing. A sticker is removed only when one exists at the name's
     * index.
     */
    public void removeNameAndSticker(String id) {
        int position = names.indexOf(id);
        if (position >= 0) {
            names.remove(position);
            if (position < stickers.size()) {
                stickers.remove(position);
            }
        }
    }

    public void addSticker(StickerItem sticker) {
        stickers.add(sticker);
    }

    public void removeSticker(StickerItem sticker) {
        int position = stickers.indexOf(sticker);
        if (position < 0 || position >= stickers.size())
            return;
        removeName(stickers.get(position).getImgPath());
        stickers.remove(position);
    }

    public boolean isEmpty() {
        return stickers.isEmpty();
    }

    /**
     * Searches the stickers, not the names list, comparing image paths without regard to case.
     * Returns the first match or -1.
     */
    public int indexOfName(String name) {
        for (int i = 0, len = stickers.size(); i < len; i++) {
            if (name.equalsIgnoreCase(stickers.get(i).getImgPath()))
                return i;
        }
        return -1;
    }

    public StickerItem getSticker(int position) {
        return stickers.get(position);
    }

    public void clear() {
        stickers.clear();
        names.clear();
    }
}
