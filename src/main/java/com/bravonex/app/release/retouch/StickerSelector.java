/*
 * Splits the cached sticker list response into stickers the resource manager already holds and the
 * rest that the response lists by id. loadStickers is the entry point: it clears both lists and
 * then reads the cache once in each fetch helper, so one call loads the response three times. The
 * two getters return the live lists filled by the latest loadStickers call.
 */
package com.bravonex.app.release.retouch;

import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.baselib.sns.cache.SnsResponseCache;

import java.util.ArrayList;
import java.util.List;

public class StickerSelector {
    private ArrayList<StickerInfo> stickers;
    private ArrayList<StickerInfo> selectedStickers;

    public StickerSelector() {
        stickers= new ArrayList<StickerInfo>();
        selectedStickers = new ArrayList<StickerInfo>();
    }

    /**
     * Returns unlocked stickers first, in reverse resource-manager order, then the remaining
     * id-listed ones in response order. Example: response stickers A, B, C with ids a, b, c and
     * manager list [C, A] give A, C, B; A and C also go to selectedStickers, and B goes to
     * stickers.
     */
    public StickerList loadStickers() {
        stickers.clear();
        selectedStickers.clear();
        StickerList result = new StickerList();
        StickerListResponse response = fetchResponse();
        if(response == null) {
            return result;
        }

        List<StickerInfo> newStickers = fetchStickers();
        List<String> stickerIds = fetchStickerIds();

        List<StickerInfo> unlockedStickers = StickerResourceManager.getInstance().getResourceList();
        if (unlockedStickers != null && unlockedStickers.size() > 0) {
            for (int i = unlockedStickers.size() - 1; i >= 0; i--) {
                StickerInfo sticker = unlockedStickers.get(i);
                // contains relies on StickerInfo equality, so a manager entry counts only if it
                // equals an entry in the response.
                if (sticker == null || !newStickers.contains(sticker)) continue;
                // Removing the id stops the second loop from adding the same sticker again.
                stickerIds.remove(sticker.id);
                // This sets type on the manager's own object, which is shared, not on a copy.
                sticker.type = 1;
                result.add(sticker);
                selectedStickers.add(sticker);
            }
        }

        if (stickerIds.size() > 0) {
            for (StickerInfo sticker : newStickers) {
                if (!stickerIds.contains(sticker.id)) continue;
                stickers.add(sticker);
                result.add(sticker);
            }
        }
        return result;
    }

    private StickerListResponse fetchResponse() {
        SnsResponseCache<StickerListResponse> responseCache = new SnsResponseCache<StickerListResponse>(StickerListResponse.class);
        return (StickerListResponse) responseCache.load();
    }

    private List<StickerInfo> fetchStickers() {
        StickerList result = new StickerList();
        StickerListResponse response = fetchResponse();
        if (response != null && response.stickers != null && response.stickers.size() > 0) {
            result.addAll(response.stickers);
        }
        return result;
    }

    private List<String> fetchStickerIds() {
        ArrayList<String> result = new ArrayList<String>();
        StickerListResponse response = fetchResponse();
        if (response != null && response.stickerIds != null && response.stickerIds.size() > 0) {
            result.addAll(response.stickerIds);
        }
        return result;
    }

    public ArrayList<StickerInfo> getStickers() {
        return stickers;
    }

    public ArrayList<StickerInfo> getSelectedStickers() {
        return selectedStickers;
    }
}
