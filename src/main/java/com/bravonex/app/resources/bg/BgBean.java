/*
 * Holds one background package entry from the store list with getters only. With no setters and no
 * constructor arguments, its private fields can only be filled by a reflective writer such as a
 * JSON mapper.
 */
package com.bravonex.app.resources.bg;

public class BgBean {
    private int id;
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
    private int bgType;
    private String file_prefix;

    public int getId() { return id; }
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
    public int getBgType() { return bgType; }
    public String getFile_prefix() { return file_prefix; }

    /**
     * The package's preview set: an image count and a base URL string, returned exactly as stored.
     */
    public static class Preview {
        private int count;
        private String base_url;

        public int getCount() { return count; }
        public String getBase_url() { return base_url; }
    }
}
