/* Replacement for the Giphy UI SDK (served by no registry): only the members the app calls; GiphyGridView asks a Giphy-style search API at the address its setting apiBaseUrl gives. */
package com.giphy.sdk.ui.pagination;

import com.giphy.sdk.core.models.enums.MediaType;

public class GPHContent {
    public static final GPHContent trendingStickers = new GPHContent(MediaType.sticker, null);
    public static final GPHContent trendingText = new GPHContent(MediaType.text, null);
    public static final GPHContent emoji = new GPHContent(MediaType.emoji, null);
    public static final GPHContent trendingGifs = new GPHContent(MediaType.gif, null);

    public final MediaType mediaType;
    public final String query;

    private GPHContent(MediaType mediaType, String query) {
        this.mediaType = mediaType;
        this.query = query;
    }

    public static GPHContent searchQuery(String query, MediaType mediaType) {
        return new GPHContent(mediaType, query);
    }
}
