/*
 * Gson model of one layout package from the pack JSON, plus three app-side flags (pinned,
 * unlocked, cloud) changed later through setters. Many getters come in alias pairs that return the
 * same field. Several fall back to another field when theirs is empty, so callers still get a
 * usable key, thumbnail or product id.
 */
package com.bravonex.app.grids;

import com.bravonex.baselib.resources.PackGridResourceInfo;
import com.google.gson.annotations.SerializedName;

/** One layout package of the grid editor, as listed in the layout pack JSON. */
public class GridItemInfo {
    @SerializedName("id") private String id = "";
    @SerializedName("pkgName") private String pkgName = "";
    @SerializedName("name") private String name = "";
    @SerializedName("banner") private String banner = "";
    @SerializedName("icon") private String icon = "";
    @SerializedName("path") private String path = "";
    @SerializedName("thumb") private String thumbPath = "";
    /**
     * Starts non-null, but Gson sets it to null when the JSON holds preview: null, which is why
     * getPreviewUri checks for null.
     */
    @SerializedName("preview") private GridInfo preview = new GridInfo("", 0, "");
    @SerializedName("price") private float price;
    @SerializedName("product_id") private String productId = "";
    @SerializedName("type") private int type;
    @SerializedName("value_type") private int valueType;
    @SerializedName("version") private int version;
    /**
     * Defaults to 1, so an item whose JSON omits layout_count still counts as a one-layout
     * package; the five-argument constructor overrides it.
     */
    @SerializedName("layout_count") private int layoutCount = 1;
    @SerializedName("is_local") private int isLocal;
    @SerializedName("is_new") private int isNew;
    @SerializedName("pkg_size") private int pkgSize;
    @SerializedName("points") private int points;
    @SerializedName("is_trending") private int isTrending;
    @SerializedName("is_promote") private boolean promote;
    @SerializedName("premium") private boolean premiumLayout;
    @SerializedName("index") private int index;
    @SerializedName("pages") private GridInfo pages;
    @SerializedName("pattern") private String pattern = "";
    /**
     * These three have no SerializedName, so Gson maps them by field name; the setters below
     * change them.
     */
    private boolean pinned;
    private boolean unlocked;
    private boolean cloudLayout;

    public GridItemInfo() {
    }

    /**
     * Builds an item without JSON; fields not passed keep their defaults, such as an empty path
     * and a non-null preview.
     */
    public GridItemInfo(String id, String pkgName, String name, int type, int layoutCount) {
        this.id = id;
        this.pkgName = pkgName;
        this.name = name;
        this.type = type;
        this.layoutCount = layoutCount;
    }

    /** Key of the item in a pack: its package name, or its id when it has none. */
    public String getKey() { return pkgName != null && !pkgName.isEmpty() ? pkgName : id; }
    public String getId() { return id; }
    /**
     * Returns getKey, not id, so an item with pkgName com.a and id 7 gives com.a.
     */
    public String getPackageId() { return getKey(); }
    public String getLayoutId() { return id; }
    public String getPkgName() { return pkgName; }
    public String getName() { return name; }
    public String getLayoutName() { return name; }
    public String getBanner() { return banner; }
    public String getIcon() { return icon; }
    public String getPath() { return path; }
    /**
     * An empty or null thumb falls back to icon, so an item with only an icon still has a
     * thumbnail.
     */
    public String getThumbPath() { return thumbPath != null && !thumbPath.isEmpty() ? thumbPath : icon; }
    public GridInfo getPreview() { return preview; }
    public GridInfo getGridInfo() { return preview; }
    /**
     * Null only when preview is null; otherwise preview's path, which may be empty.
     */
    public String getPreviewUri() { return preview != null ? preview.getPreviewUrl() : null; }
    public float getPrice() { return price; }
    /**
     * An empty or null product_id falls back to id, so every item yields a product id to look up.
     */
    public String getProductId() { return productId != null && !productId.isEmpty() ? productId : id; }
    public int getType() { return type; }
    public int getLayoutType() { return type; }
    public int getGridTypeValue() { return type; }
    public int getValueType() { return valueType; }
    public int getItemValueType() { return valueType; }
    public int getVersion() { return version; }
    public int getLayoutCount() { return layoutCount; }
    public int getLayoutNumber() { return layoutCount; }
    public int getIsLocal() { return isLocal; }
    public int getIsNew() { return isNew; }
    public int getPkgSize() { return pkgSize; }
    public int getPoints() { return points; }
    public int getIsTrending() { return isTrending; }
    public boolean isPromote() { return promote; }
    public boolean isPremiumLayout() { return premiumLayout; }
    public int getIndex() { return index; }
    /** The pack's page images: name is the file name prefix, id the page count; null for a single-page layout. */
    public GridInfo getPages() { return pages; }
    /** File name prefix of the page images inside the downloaded archive. */
    public String getPattern() { return pattern; }
    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
    public boolean isUnlocked() { return unlocked; }
    public void setUnlocked(boolean unlocked) { this.unlocked = unlocked; }
    public boolean isCloudLayout() { return cloudLayout; }
    public void setCloudLayout(boolean cloudLayout) { this.cloudLayout = cloudLayout; }
    public void setValueType(int valueType) { this.valueType = valueType; }
    /** This layout as a resource, for the lock and premium checks. */
    public PackGridResourceInfo getResourceInfo() { return new PackGridResourceInfo(this); }

    @Override
    public String toString() {
        return "GridItemInfo(" + id + ", " + pkgName + ", type=" + type + ", count=" + layoutCount + ")";
    }
}
