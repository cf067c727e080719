/*
 * Gson target for one entry of the store's filter list. Gson fills the private fields from JSON
 * keys of the same name, so the snake_case fields and getters mirror the JSON keys exactly. Keys
 * missing from the JSON leave numbers at 0 and objects at null, so getPreview may return null. The
 * getters only read; nothing here validates or converts the values.
 */
package com.bravonex.imagelib.resources.filter;

import com.google.gson.annotations.SerializedName;

/** One filter group as the store's filter list JSON describes it. */
public class FilterGroupBean {
    private int id;
    private String name, icon, banner, path;
    @SerializedName("pkgName") private String pkgName;
    private int version, pkg_size, type, is_new, is_local, algorithm;
    private float price, points;
    private String product_id;
    /**
     * The annotation maps the JSON key bar_bgcolor onto this camelCase field; renaming another
     * field without one would stop it from being filled.
     */
    @SerializedName("bar_bgcolor") private String barBgcolor;
    private Preview preview;

    public static class Preview {
        private String bgcolor, base_url;
        private int count;

        public String getBgcolor() { return bgcolor; }
        public int getCount() { return count; }
        public String getBase_url() { return base_url; }
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getIcon() { return icon; }
    public String getBanner() { return banner; }
    public String getPkgName() { return pkgName; }
    public String getPath() { return path; }
    public int getVersion() { return version; }
    public int getPkg_size() { return pkg_size; }
    public float getPrice() { return price; }
    public float getPoints() { return points; }
    public String getProduct_id() { return product_id; }
    public int getType() { return type; }
    public int getIs_new() { return is_new; }
    public int getIs_local() { return is_local; }
    public int getAlgorithm() { return algorithm; }
    public String getBarBgcolor() { return barBgcolor; }
    public Preview getPreview() { return preview; }
}
