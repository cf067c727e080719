/*
 * Holds one sticker package entry from the store list with getters only. With no setters or
 * constructor, its private fields can only be set by reflective writes such as a JSON mapper.
 */
package com.bravonex.app.resources.sticker;

public class StickerBean {
    private String id;
    private int version;
    private String pkgName;
    private String path;
    private float price;
    private float points;
    private String product_id;
    private int type;
    private String icon;
    private String banner;
    private int pkg_size;
    private String name;
    /**
     * is_new and is_local stay raw ints, so callers decide what a non-zero value means.
     */
    private int is_new;
    private int is_local;
    private Preview preview;

    public String getId() { return id; }
    public int getVersion() { return version; }
    public String getPkgName() { return pkgName; }
    public String getPath() { return path; }
    public float getPrice() { return price; }
    public float getPoints() { return points; }
    public String getProduct_id() { return product_id; }
    public int getType() { return type; }
    public String getIcon() { return icon; }
    public String getBanner() { return banner; }
    public int getPkg_size() { return pkg_size; }
    public String getName() { return name; }
    public int getIs_new() { return is_new; }
    public int getIs_local() { return is_local; }
    public Preview getPreview() { return preview; }

    /**
     * The package's preview data: an image count, a base URL and a background colour kept as an
     * unparsed string.
     */
    public static class Preview {
        private int count;
        private String base_url;
        private String bgcolor;

        public int getCount() { return count; }
        public String getBase_url() { return base_url; }
        public String getBgcolor() { return bgcolor; }
    }
}
