/* Stand-in for the Giphy UI SDK, which no registry serves: holds only the members the app calls; the grid loads nothing. */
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
