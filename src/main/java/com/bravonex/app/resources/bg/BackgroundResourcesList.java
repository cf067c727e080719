/*
 * Holds the parsed background entries and reorders them into the list shown to the user. onResult
 * parses the "packages" and "tags" arrays of a response and marks the packages the user has
 * unlocked locally. buildList in mode 2 then replaces the contents with, in order: up to two
 * picked undownloaded network items, cached entries not among them, two built-in entries, and up
 * to 20 further undownloaded network items. The unlocked set and the cached list both come from
 * BackgroundResourcesManager.
 */
package com.bravonex.app.resources.bg;

import com.bravonex.app.R;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.app.utils.BgCountStore;
import com.bravonex.baselib.resources.ResourceJsonListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundResourcesList extends ArrayList<BackgroundResourcesInfo>
        implements ResourceJsonListener {

	private static final long serialVersionUID = -8397987350387399681L;
	
    private static int defaultMode = 2;
    /**
     * Filled only by onResult, and only when the response has a "packages" array, so it can stay
     * null.
     */
    public ArrayList<BackgroundTagInfo> tags;

    /**
     * Appends each entry that parses without clearing the existing ones, so repeated calls
     * accumulate entries.
     */
    public void parsePackages(JSONArray array, boolean isGlobal, boolean keepOrigin, int mode) {
        if (array == null || array.length() == 0) {
            return;
        }

        HashSet<String> unlockedPackages = BackgroundResourcesManager.getUnlockedPackages();

        for (int i = 0, length = array.length(); i < length; i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                BackgroundResourcesInfo info = BackgroundResourcesInfo
                        .parseJson4Bg(json, null, isGlobal);
                if (info != null) {
                    // 读取本地状态
                    switch (info.getLockState()) {
                        // A package found in the unlocked set moves from lock state 2 to 4, or
                        // from 6 to 7. Every other state is kept as parsed.
                        case 2:
                            if (unlockedPackages.contains(info.packageName)) {
                                info.setLockState(4);
                            }
                            break;
                        case 6:
                            if (unlockedPackages.contains(info.packageName)) {
                                info.setLockState(7);
                            }
                            break;
                    }
                    add(info);
                }
            }
        }
    }

    /**
     * Only mode 2 rebuilds the list, and any other mode leaves it as parsed. The order of steps
     * matters because each later step checks against the items gathered so far, which avoids
     * repeats.
     */
    public void buildList(int mode) {
        if (mode == 2) {
            ArrayList<BackgroundResourcesInfo> newBgItems = new ArrayList<>();
            newBgItems.addAll(selectCandidates());

            ArrayList<BackgroundResourcesInfo> fromCache = collectMissingFromCache(newBgItems);
            if (fromCache.size() > 0) {
                newBgItems.addAll(fromCache);
            }

            newBgItems.add(new BackgroundResourcesInfo("101", "bg_p1", R.drawable.folder_s2));
            newBgItems.add(new BackgroundResourcesInfo("102", "bg_p2", R.drawable.folder_s3));

            ArrayList<BackgroundResourcesInfo> onlines = collectRecommended(newBgItems);
            if (onlines.size() > 0) {
                newBgItems.addAll(onlines);
            }

            // The contents are replaced only after all candidates are gathered, because
            // selectCandidates and collectRecommended iterate over the current contents.
            clear();
            addAll(newBgItems);
        }
    }

    public void parseIfPresent(JSONArray jsonArray, boolean isGlobal, boolean keepOrigin,
            int mode) {
        if (jsonArray != null) {
            parsePackages(jsonArray, isGlobal, keepOrigin, mode);
        }
    }

    @Override
    public void onResult(JSONObject json, boolean isGlobal, boolean keepOrigin, int mode) {
        // Tags are parsed only when a packages array is present, so a response with tags alone
        // changes nothing.
        JSONArray jsonArray = json.optJSONArray("packages");
        if (jsonArray != null) {
            parsePackages(jsonArray, isGlobal, keepOrigin, mode);
            tags = parseTags(json.optJSONArray("tags"));
        }
    }

    /**
     * Returns the entries of the manager's persisted list whose package name matches none of
     * newBgItems. For example, a cached "a" is kept when the new items only hold "b". type is set
     * to 1 on those shared cached objects themselves.
     */
    private ArrayList<BackgroundResourcesInfo> collectMissingFromCache(
            ArrayList<BackgroundResourcesInfo> newBgItems) {
        // 追加缓存中的列表
        ArrayList<BackgroundResourcesInfo> result = new ArrayList<>();
        List<BackgroundResourcesInfo> cache = BackgroundResourcesManager.getInstance().getResourceList();
        if (cache != null && cache.size() > 0) {
            for (BackgroundResourcesInfo cacheInfo : cache) {
                boolean find = false;
                for (BackgroundResourcesInfo bi : newBgItems) {
                    if (bi.packageName != null && bi.packageName.equals(cacheInfo.packageName)) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    cacheInfo.type = 1;
                    result.add(cacheInfo);
                }
            }
        }
        return result;
    }

    private ArrayList<BackgroundResourcesInfo> collectRecommended(
            ArrayList<BackgroundResourcesInfo> newBgItems) {
        // at most 20 network items not yet downloaded and not already listed
        int count = 0;
        ArrayList<BackgroundResourcesInfo> result = new ArrayList<>();
        for (BackgroundResourcesInfo info : this) {
            // The count check comes last, so the loop still visits every item after the limit is
            // reached but adds none of them.
            if (info.type == 2
                    && !ResourceInfoHelper.isDownloadedToLocal(info)
                    && !newBgItems.contains(info)
                    && count < 20) {
                count++;
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Among type 2 entries that are not yet downloaded, picks the one with the lowest stored count
     * for lock state 2 and again for lock state 3. It returns at most two items, with the state 2
     * pick first. On a tie the earlier entry stays, since only a strictly lower count replaces it.
     */
    private ArrayList<BackgroundResourcesInfo> selectCandidates() {
        ArrayList<BackgroundResourcesInfo> result = new ArrayList<>();
        StringBuilder sbuf = new StringBuilder(1000);
        BackgroundResourcesInfo minPremium, minExclusive;
        BackgroundResourcesInfo aminPremium = null;
        BackgroundResourcesInfo aminExclusive = null;

        int minCount = -1;
        int minprice = -1;

        // An expired purchase record triggers a refresh, but the selection below neither waits for
        // it nor reads its result.
        IabManager.PremiumPayInfo pinfo = IabManager.getInstance().getPayInfo();
        if (pinfo.isExpired()) {
            IabManager.getInstance().refreshPurchases();
        }

        for (BackgroundResourcesInfo info : this) {
            if (info.type != 2) {
                continue;
            }

            // The package names of all type 2 entries, downloaded or not, are concatenated. Their
            // hash is stored as the current id after the loop, so the id follows the set and order
            // of the network packages.
            sbuf.append(info.packageName);
            if (ResourceInfoHelper.isDownloadedToLocal(info)) {
                continue;
            }

            // pick the least counted item per lock state
            if (info.getLockState() == 2) {
                int count = BgCountStore.getCount(info.id);
                if (minCount == -1 || count < minCount) {
                    minCount = count;
                    aminExclusive = info;
                }
            } else if (info.getLockState() == 3) {
                int count = BgCountStore.getCount(info.id);
                if (minprice == -1 || count < minprice) {
                    minprice = count;
                    aminPremium = info;
                }
            }
        }

        BgCountStore.setCurrentBgId(sbuf.toString().hashCode());

        minPremium = aminPremium;
        minExclusive = aminExclusive;
        if (minExclusive != null) {
            result.add(minExclusive);
        }
        if (minPremium != null) {
            result.add(minPremium);
        }

        return result;
    }

    /**
     * Keeps only tags that parsed and list at least one package. An absent or empty array gives an
     * empty list, not null.
     */
    private ArrayList<BackgroundTagInfo> parseTags(JSONArray jsonArray) {
        ArrayList<BackgroundTagInfo> tags = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                if (json != null) {
                    BackgroundTagInfo tagInfo = BackgroundTagInfo
                            .parserJson4BackgroundTagInfo(json);
                    if (tagInfo != null && tagInfo.packages != null
                            && tagInfo.packages.size() > 0) {
                        tags.add(tagInfo);
                    }
                }
            }
        }
        return tags;
    }
}
