/*
 * A locally stored background image: a string id that the adapter parses to an int, a thumbnail
 * path that Glide loads, and a full path sent to onFileSelected.
 */
package com.bravonex.app.videoedit.backgroud.model;

public class ImageItem extends BgItem {

    private String id;
    private String thumbnailPath;
    private String path;

    public ImageItem(int index, String id, String thumbnailPath, String path) {
        super(index);
        this.id = id;
        this.thumbnailPath = thumbnailPath;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getPath() {
        return path;
    }
}
