/*
 * Builds a material event whose fields live in a ContentValues map, filled once by the
 * seven-argument constructor and flattened into key=value pairs joined by & in toString(). Static
 * helpers pick an operation code per action: 1 for select or open, 2 for view, 21 use, 22 apply,
 * 41 purchase, 42 restore, 51 download and 52 share. Each helper then calls submit(), which hands
 * the event to report(). Untagged variants go through the private constructor, which supplies the
 * tag 999.
 */
package com.bravonex.baselib.gridlog;

import android.content.ContentValues;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import java.util.Map;
import java.util.Set;

public class MaterialLog extends BaseEvent {
    /**
     * Each event owns its own map, which holds every serialized field.
     */
    private ContentValues values = new ContentValues();

    /**
     * Same as the public constructor with the tag fixed to "999".
     */
    private MaterialLog(int maCat, int operation, int source, String maId, int buy_type, int maType) {
        this(maCat, operation, source, maId, buy_type, maType, "999");
    }

    public MaterialLog(int maCat, int operation, int source, String maId, int buy_type, int maType, String researchTag) {
        // Each int is cast to byte, so values outside -128..127 wrap; for example, 200 is stored
        // as -56.
        values.put("ma_cat", (byte) maCat);
        values.put("operation", (byte) operation);
        values.put("source", (byte) source);
        values.put("buy_type", (byte) buy_type);
        values.put("ma_uid", maId);
        // Read at construction: 1 for a premium user, 2 otherwise.
        values.put("show_member", (byte) (IabUtils.isPremiumUser() ? 1 : 2));
        values.put("ma_type", (byte) maType);
        values.put("tag", researchTag);
    }

    @Override
    public String toString() {
        Set<Map.Entry<String, Object>> set = values.valueSet();
        // The constructors always put eight keys; this check keeps deleteCharAt from running on an
        // empty builder.
        if (set.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        final String AND = "&";
        // Pair order follows ContentValues iteration, which is not necessarily insertion order.
        for (Map.Entry<String, Object> valueEntry : set) {
            builder.append(valueEntry.getKey()).append("=")
                    .append(valueEntry.getValue()).append(AND);
        }

        // Drops the trailing separator left by the loop, so "ma_cat=3&operation=21&" becomes
        // "ma_cat=3&operation=21".
        builder.deleteCharAt(builder.lastIndexOf(AND));

        return builder.toString();
    }

    public void submit() {
        report();
    }

    public static void logUse(int category, int uniqueID, String resourceId, int ma_type) {
        // buy_type is 0 for use events, and uniqueID is reported as source.
        new MaterialLog(category, 21, uniqueID, resourceId, 0, ma_type).submit();
    }

    public static void logUseTagged(int category, int uniqueID, String resourceId, int ma_type, String researchTag) {
        new MaterialLog(category, 21, uniqueID, resourceId, 0, ma_type, researchTag).submit();
    }

    public static void logApplyTagged(int category, int uniqueID, String resourceId, byte vip, int ma_type, String researchTag) {
        // The vip byte is reported as buy_type.
        new MaterialLog(category, 22, uniqueID, resourceId, vip, ma_type, researchTag).submit();
    }

    public static void logApply(int category, int uniqueID, String resourceId, byte vip, int ma_type) {
        new MaterialLog(category, 22, uniqueID, resourceId, vip, ma_type).submit();
    }

    public static void logDownloadTagged(int category, int uniqueID, String resourceId, byte vip, int ma_type, String researchTag) {
        new MaterialLog(category, 51, uniqueID, resourceId, vip, ma_type, researchTag).submit();
    }

    public static void logDownload(int category, int uniqueID, String resourceId, byte vip, int ma_type) {
        new MaterialLog(category, 51, uniqueID, resourceId, vip, ma_type).submit();
    }

    public static void logShareTagged(int category, int uniqueID, String resourceId, byte vip, int ma_type, String researchTag) {
        new MaterialLog(category, 52, uniqueID, resourceId, vip, ma_type, researchTag).submit();
    }

    public static void logShare(int category, int uniqueID, String resourceId, byte vip, int ma_type) {
        new MaterialLog(category, 52, uniqueID, resourceId, vip, ma_type).submit();
    }

    public static void logPurchaseTagged(int category, int uniqueID, String resourceId, int ma_type, String researchTag) {
        new MaterialLog(category, 41, uniqueID, resourceId, 0, ma_type, researchTag).submit();
    }

    public static void logRestoreTagged(int category, int uniqueID, String resourceId, int ma_type, String researchTag) {
        new MaterialLog(category, 42, uniqueID, resourceId, 0, ma_type, researchTag).submit();
    }

    public static void logResource(int category, byte uniqueID, BaseResourcesInfo resourcesInfo) {
        // A null resource is skipped without reporting; otherwise buy_type comes from the
        // resource's rank and ma_type from its category.
        if (resourcesInfo == null) return;
        new MaterialLog(category, 2, uniqueID, resourcesInfo.id,
                GridRankUtils.Resolver.getResourceRank(resourcesInfo),
                GridRankUtils.Resolver.getResourceCategory(resourcesInfo)).submit();
    }

    public static void logView(int category, byte uniqueID, String resourceId, byte maType, String researchTag) {
        new MaterialLog(category, 2, uniqueID, resourceId, 0, maType, researchTag).submit();
    }

    public static void logSelect(int category, byte uniqueID, BaseResourcesInfo resourcesInfo) {
        if (resourcesInfo == null) return;
        // Like logResource, but with operation 1 and buy_type 0.
        new MaterialLog(category, 1, uniqueID, resourcesInfo.id, 0,
                GridRankUtils.Resolver.getResourceCategory(resourcesInfo)).submit();
    }

    public static void logSelectTagged(int category, byte uniqueID, BaseResourcesInfo resourcesInfo, String researchTag) {
        if (resourcesInfo == null) return;
        new MaterialLog(category, 1, uniqueID, resourcesInfo.id, 0,
                GridRankUtils.Resolver.getResourceCategory(resourcesInfo), researchTag).submit();
    }

    public static void logOpen(byte source, String sourceUniqueID, int maType) {
        // ma_cat is fixed at 3 and operation at 1, and the source's identifier fills ma_uid.
        new MaterialLog(3, 1, source, sourceUniqueID, 0, maType, "999").submit();
    }

    @Override
    public String getEventName() {
        return "grid_material";
    }
}
