/* Replacement for the Giphy UI SDK (served by no registry): only the members the app calls; GiphyGridView asks a Giphy-style search API at the address its setting apiBaseUrl gives. */
package com.giphy.sdk.core.models;

public class Media {
    public static class Images {
        private final Image downsized;

        public Images(Image downsized) { this.downsized = downsized; }

        public Image getDownsized() { return downsized; }
    }

    private final Images images;

    public Media(Images images) { this.images = images; }

    public Images getImages() { return images; }
}
