/*
 * Fetches a promotion by id from PromotionApiClient and maps the JSON response into a
 * PromotionDetail on the returned Observable. Parsing rejects any "code" other than 0 and requires
 * a "data" object. It then reads the banner, color and name. For each of backgrounds, filters,
 * stickers and posters, it parses the entries, adjusts lock states against locally unlocked
 * packages, and wraps non-empty lists in adapters keyed by section name. The "order" array then
 * picks which adapters go into the ordered list and in what sequence. The JSON helpers log a
 * missing key and return null or -1 instead of throwing.
 */
package com.bravonex.app.material.promotion.loader;

import com.bravonex.app.material.promotion.apiservice.PromotionApiClient;
import com.bravonex.app.material.promotion.callback.PromotionDataSource;
import com.bravonex.app.material.promotion.detail.PromotionDetail;
import com.bravonex.app.material.promotion.adapter.FilterItemAdapter;
import com.bravonex.app.material.promotion.adapter.BackgroundItemAdapter;
import com.bravonex.app.material.promotion.adapter.StickerItemAdapter;
import com.bravonex.app.material.promotion.adapter.TemplateItemAdapter;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFetcher {

    /**
     * Singleton client obtained once per fetcher.
     */
    private PromotionApiClient apiService;

    public PromotionFetcher() {
        apiService = PromotionApiClient.getInstance();
    }

    /**
     * Parsing runs inside map, so nothing is parsed until the Observable emits; each emitted
     * JSONObject is mapped independently.
     */
    public Observable<PromotionDetail> fetchPromotion(int promotionId) {
        return apiService.fetchPromotion(promotionId).map(new Function<JSONObject, PromotionDetail>() {
            @Override
            public PromotionDetail apply(JSONObject jsonObject) throws Exception {
                return parsePromotion(jsonObject);
            }

            public PromotionDetail parsePromotion(JSONObject result) {
                PromotionDetail promotionDetail = new PromotionDetail();
        // A missing "code" yields -1 from getResultCode, so it is rejected the same way as a
        // non-zero code.
        int resultCode = getResultCode(result);
        if (resultCode != 0) {
            return null;
        }


        JSONObject dataObj = getDataObject(result);
        if (dataObj == null) {
            return null;
        }


        // A missing key yields null here, so the banner URL, color and title can each be null.
        String bannerUrl = getJsonString(dataObj, "banner_url");
        String bgColor = getJsonString(dataObj, "color");
        promotionDetail.setBannerUrl(bannerUrl);
        promotionDetail.setColor(bgColor);

        String title = getJsonString(dataObj, "name");
        promotionDetail.setTitle(title);

        // The keys match the strings the "order" array uses; only sections with at least one
        // parsed entry get an entry.
        Map<String, Object> containerMap = new HashMap<>();

        BackgroundResourcesList bgList = null;
        BackgroundItemAdapter bgAdapter = null;

        JSONArray bgArray = getJsonArray(dataObj, "backgrounds");
        if (bgArray != null) {
            bgList = new BackgroundResourcesList();
            // The unlocked-package set is read once per section, before its entries are looped
            // over.
            HashSet<String> localPkgList = BackgroundResourcesManager.getUnlockedPackages();
            for (int i = 0; i < bgArray.length(); i++) {
                // optJSONObject gives null for elements that are not objects, and those elements
                // are skipped.
                JSONObject obj = bgArray.optJSONObject(i);
                if (obj == null)
                    continue;

                BackgroundResourcesInfo info = BackgroundResourcesInfo.parseJson4Bg(obj, null, true);
                if (info != null) {
                    // Only lock states 2 and 6 change, to 4 and 7 respectively, and only when the
                    // package is in the unlocked set; for example, an entry with state 6 whose
                    // packageName is in the set leaves with state 7, and any other state is kept.
                    switch (info.getLockState()) {
                        case 2:
                            if (localPkgList.contains(info.packageName)) {
                                info.setLockState(4);
                            }
                            break;
                        case 6:
                            if (localPkgList.contains(info.packageName)) {
                                info.setLockState(7);
                            }
                            break;
                    }
                    bgList.add(info);
                }
            }
            // Backgrounds are stored only when the array exists, whereas filters, stickers and
            // posters are stored even when null.
            promotionDetail.setBackgrounds(bgList);
        }

        // An empty list gets no adapter, so that section never reaches the map or an explicit
        // order.
        if (bgList != null && bgList.size() > 0) {
            bgAdapter = new BackgroundItemAdapter(bgList);
            containerMap.put("backgrounds", bgAdapter);
        }

        FilterGroupList filterList = null;
        FilterItemAdapter filterAdapter = null;
        JSONArray filterArray = getJsonArray(dataObj, "filters");
        if (filterArray != null) {
            filterList = new FilterGroupList();
            HashSet<String> localPkgList = FilterGroupManager.getUnlockedKeys();
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject obj = filterArray.optJSONObject(i);
                if (obj == null)
                    continue;

                FilterGroupInfo info = FilterGroupInfo.parseJsonForFilterGroupInfo(obj,
                        null,
                        true);
                if (info != null) {
                    // State -1 is resolved from local files before the lock check: a ready group
                    // becomes 2 with its directory path built from packageName and versionCode,
                    // and otherwise it becomes 1.
                    if (info.archieveState == -1) {
                        if (FilterFileUtils.isGroupReady(info)) {
                            info.archieveState = 2;
                            info.archivesPath = FilterFileUtils.groupDirectory(info.packageName,
                                  info.versionCode);
                        } else {
                            info.archieveState = 1;
                        }
                    }
                    switch (info.getLockState()) {
                        case 2:
                            if (localPkgList.contains(info.packageName)) {
                                info.setLockState(4);
                            }
                            break;
                        case 6:
                            if (localPkgList.contains(info.packageName)) {
                                info.setLockState(7);
                            }
                            break;
                    }

                    filterList.add(info);
                }
            }
        }
        promotionDetail.setFilters(filterList);
        if (filterList != null && filterList.size() > 0) {
            filterAdapter = new FilterItemAdapter(filterList);
            containerMap.put("filters", filterAdapter);
        }


        StickerList stickerList = null;
        StickerItemAdapter stickerAdapter = null;
        JSONArray stickerArray = getJsonArray(dataObj, "stickers");
        if (stickerArray != null) {
            stickerList = new StickerList();
            HashSet<String> localPkgList = StickerResourceManager.getUnlockedPackages();
            for (int i = 0; i < stickerArray.length(); i++) {
                JSONObject obj = stickerArray.optJSONObject(i);
                if (obj == null)
                    continue;

                // Stickers follow the same parse, lock-adjust and adapter steps as backgrounds.
                StickerInfo info = StickerInfo.parserJson4Sticker(obj, null, true);
                if (info != null) {
                    switch (info.getLockState()) {
                        case 2:
                            if (localPkgList.contains(info.packageName)) {
                                info.setLockState(4);
                            }
                            break;
                        case 6:
                            if (localPkgList.contains(info.packageName)) {
                                info.setLockState(7);
                            }
                            break;
                    }

                    stickerList.add(info);
                }
            }
        }
        promotionDetail.setStickers(stickerList);
        if (stickerList != null && stickerList.size() > 0) {
            stickerAdapter = new StickerItemAdapter(stickerList);
            containerMap.put("stickers", stickerAdapter);
        }


        List<TemplateInfo> posterList = null;
        TemplateItemAdapter posterAdapter = null;
        JSONArray posterArray = getJsonArray(dataObj, "posters");
        if (posterArray != null) {
            posterList = new ArrayList<>();
            for (int i = 0; i < posterArray.length(); i++) {
                JSONObject obj = posterArray.optJSONObject(i);
                if (obj == null)
                    continue;

                // Entries that fail to parse come back null and are dropped.
                TemplateInfo templateInfo = LocalTemplateChecker.parseTemplateInfo(obj, true);
                if (templateInfo != null) {
                    posterList.add(templateInfo);
                }
            }
        }
        promotionDetail.setPosters(posterList);
        if (posterList != null && posterList.size() > 0) {
            posterAdapter = new TemplateItemAdapter(posterList);
            containerMap.put("posters", posterAdapter);
        }


        ArrayList<PromotionDataSource> itemsOrdered = new ArrayList<>();
        JSONArray orderArray = getJsonArray(dataObj, "order");
        if (orderArray != null && orderArray.length() > 0) {
            for (int i = 0; i < orderArray.length(); i++) {
                try {
                    // Any exception for one element is swallowed, and only that element is
                    // skipped.
                    String type = orderArray.getString(i);

                    // Unknown names and sections without an adapter are skipped, while repeats add
                    // the same adapter again; for example, ["stickers","backgrounds","stickers"]
                    // with an empty background list gives [stickerAdapter, stickerAdapter].
                    if (containerMap.containsKey(type)) {
                        Object obj = containerMap.get(type);
                        itemsOrdered.add((PromotionDataSource) obj);
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            // With no usable order, the list always holds four entries in the sequence
            // backgrounds, stickers, filters, posters; any section without an adapter contributes
            // null.
            itemsOrdered.add(bgAdapter);
            itemsOrdered.add(stickerAdapter);
            itemsOrdered.add(filterAdapter);
            itemsOrdered.add(posterAdapter);
        }
        promotionDetail.setOrderedItems(itemsOrdered);

        return promotionDetail;
            }
        });
    }

    /**
     * Returns -1 when "code" is absent or not an int.
     */
    private int getResultCode(JSONObject result) {
        int resultCode = -1;
        try {
            resultCode = result.getInt("code");
        } catch (JSONException e) {
            AppLog.error("[getCode] Failed to get code.");
        }

        return resultCode;
    }

    /**
     * Returns null when "data" is absent or not an object, which makes parsing return null.
     */
    private JSONObject getDataObject(JSONObject result) {
        JSONObject dataObj = null;
        try {
            dataObj = result.getJSONObject("data");
        } catch (JSONException e) {
            AppLog.error("[getData] Failed to get data.");
        }

        return dataObj;
    }

    /**
     * Logs the key and returns null when the array is absent, which the callers treat as "section
     * not present".
     */
    private JSONArray getJsonArray(JSONObject source, String key) {
        JSONArray list = null;
        try {
            list = source.getJSONArray(key);
        } catch (JSONException e) {
            AppLog.error("[getMaterialList] Failed to get material data for key = [" + key + "]");
        }

        return list;
    }

    /**
     * Logs and returns null when the key is absent.
     */
    private String getJsonString(JSONObject source, String key) {
        String value = null;
        try {
            value = source.getString(key);
        } catch (JSONException e) {
            AppLog.error("[getString] get string");
        }

        return value;
    }
}
