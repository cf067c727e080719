/* Replacement for the Giphy UI SDK (served by no registry): only the members the app calls; GiphyGridView asks a Giphy-style search API at the address its setting apiBaseUrl gives. */
package com.giphy.sdk.core.models;

public class Image {
    private String gifUrl;
    private int width;
    private int height;

    public Image(String gifUrl, int width, int height) {
        this.gifUrl = gifUrl;
        this.width = width;
        this.height = height;
    }

    public String getGifUrl() { return gifUrl; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
