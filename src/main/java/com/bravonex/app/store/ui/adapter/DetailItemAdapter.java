/*
 * Adds to the base store adapter a sparse map of sticker packs that callers read and replace.
 */
package com.bravonex.app.store.ui.adapter;

import android.content.Context;
import android.util.SparseArray;

import com.bravonex.app.resources.sticker.StickerInfo;

/**
 * Store list of sticker packs; it also keeps every loaded pack keyed by the hash of its id, from
 * which the tag tabs pick their packs.
 */
public class DetailItemAdapter extends BaseStoreAdapter<StickerInfo> {
    private SparseArray<StickerInfo> stickerArray = new SparseArray<>();

    public DetailItemAdapter(Context context) {
        super(context);
    }

    public SparseArray<StickerInfo> getStickerArray() {
        return stickerArray;
    }

    /**
     * Keeps the caller's map itself, so later changes made through getStickerArray reach that same
     * object.
     */
    public void setStickerArray(SparseArray<StickerInfo> stickerArray) {
        this.stickerArray = stickerArray;
    }
}
