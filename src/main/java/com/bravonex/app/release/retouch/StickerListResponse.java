/*
 * Carries a response holding sticker records and a list of sticker id strings; the constructor
 * stores both lists by reference.
 */
package com.bravonex.app.release.retouch;

import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.baselib.sns.data.response.SnsBaseResponse;

import java.util.ArrayList;

public class StickerListResponse extends SnsBaseResponse {
    public ArrayList<StickerInfo> stickers;
    public ArrayList<String> stickerIds;

    public StickerListResponse(ArrayList<StickerInfo> stickers, ArrayList<String> stickerIds) {
        this.stickers = stickers;
        this.stickerIds = stickerIds;
    }
}
