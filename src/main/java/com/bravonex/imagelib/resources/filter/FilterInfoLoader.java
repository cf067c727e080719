/*
 * Turns JSON text with an "infos" array into filter descriptions. The sources are a group's
 * plugin, the bundled "filter_info" asset, or a group's config with "chains". Each entry becomes a
 * CloudFilterInfo stamped with the group's package name and version, named in the device language
 * or "default". Index 0 of the returned array holds an "Original" entry, so its length is the
 * entry count plus one. A missing or empty "infos" array, or a caught parse failure, gives null.
 */
package com.bravonex.imagelib.resources.filter;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterInfoLoader {

    /**
     * Reads the group's plugin text through FilterFileUtils.readPlugin and parses it with the
     * two-argument overload.
     */
    public static IFilterInfo[] loadFilterInfos(FilterGroupInfo group) {
        return loadFilterInfos(group, FilterFileUtils.readPlugin(group));
    }

    /**
     * The built-in filter with this id as the filter_info asset describes it (its "infos", in a
     * group plugin's form: type and the creator's extras), or null when it has none.
     */
    public static CloudFilterInfo loadBuiltInFilterInfo(int id) {
        // The asset is read and parsed again on every call. The blank group supplies the package
        // name and version stamped on each entry.
        IFilterInfo[] infos = loadFilterInfos(new FilterGroupInfo(), ResourceFileUtils.readAsset("filter_info"));
        if (infos != null) {
            for (IFilterInfo info : infos) {
                // The "Original" entry at index 0 may be a LocalFilterInfo, which the instanceof
                // test skips.
                if (info instanceof CloudFilterInfo && info.getId() == id) {
                    return (CloudFilterInfo) info;
                }
            }
        }
        return null;
    }

    public static IFilterInfo[] loadFilterInfos(FilterGroupInfo group, String plugin) {

        try {
            // Malformed JSON is caught, as is an entry lacking a "name" or "extra" object (which
            // throws NullPointerException); either case returns null.
            JSONObject jsonObject = new JSONObject(plugin);
            JSONArray array = jsonObject.optJSONArray("infos");
            if (array != null && array.length() != 0) {
                int length = array.length();
                IFilterInfo[] infoArr = new IFilterInfo[length];
                JSONObject item = null;
                JSONObject name = null;
                // Only the language code is used; e.g. a French device gives "fr", so a name
                // object {"default":"Warm","fr":"Chaud"} yields "Chaud", and any other language
                // yields "Warm".
                String languageTag = TheApplication.getApplication().getResources().getConfiguration().locale.getLanguage();
                for (int i = 0; i < length; i++) {
                    item = array.optJSONObject(i);
                    CloudFilterInfo info = new CloudFilterInfo();
                    info.type = item.optInt("type");
                    info.id = item.optInt("id");
                    info.icon = item.optString("icon");
                    name = item.optJSONObject("name");
                    info.name = name.optString(languageTag, name.optString("default"));
                    info.packageName = group.getPkgName();
                    info.versionCode = group.versionCode;
                    info.minValue = item.optDouble("minValue");
                    info.maxValue = item.optDouble("maxValue");
                    info.defaultValue = item.optDouble("defaultValue");
                    JSONObject extra = item.optJSONObject("extra");
                    // Every extra value goes into the Bundle as a string through optString, so a
                    // number such as 0.5 is stored as "0.5".
                    Iterator extra_iterator = extra.keys();
                    Bundle extra_bundle = new Bundle();
                    while (extra_iterator.hasNext()) {
                        String key = (String) extra_iterator.next();
                        extra_bundle.putString(key, extra.optString(key));
                    }
                    info.extra = extra_bundle;
                    infoArr[i] = info;
                }
                IFilterInfo[] result = new IFilterInfo[array.length() + 1];
                CloudFilterInfo info = null;
                // The thumbnail path is formed by plain concatenation, so it is found only when
                // the decompressed path ends with a separator. If the file exists, the "Original"
                // entry is a CloudFilterInfo using it as its icon, with the first parsed entry's
                // package and version.
                if(!TextUtils.isEmpty(group.getDecompressedPath())) {
                    CloudFilterInfo filterInfo = (CloudFilterInfo) infoArr[0];
                    String thumFile = group.getDecompressedPath() + "thumnbnail_ori";
                    if(new File(thumFile).exists()) {
                        info = new CloudFilterInfo();
                        info.type = 0;
                        info.versionCode = filterInfo.versionCode;
                        info.id = 1024;
                        info.icon = "thumnbnail_ori";
                        info.packageName = filterInfo.packageName;
                        info.name = "Original";
                    }
                }

                // Without that thumbnail, the built-in drawable is used instead. Both variants
                // carry id 1024 and the name "Original".
                if(info == null) {
                    result[0] = new LocalFilterInfo(0,
                            R.drawable.imagelib_original_icon,
                            "Original", 1024);
                } else {
                    result[0] = info;
                }
                // Parsed entries shift up one place, so parsed entry i ends up at result[i + 1].
                System.arraycopy(infoArr, 0, result, 1, length);
                return result;
            }
        } catch (NullPointerException | JSONException e) {
        }
        return null;
    }

    /**
     * Builds entries from the group's config, copying each "chains" object into a string map. The
     * "Original" entry is always the built-in LocalFilterInfo. Only JSONException is caught, so an
     * entry without a "name" object, or a null chain element, throws to the caller.
     */
    public static IFilterInfo[] loadChainFilterInfos(FilterGroupInfo item) {
        try {
            JSONObject jsonObject = new JSONObject(
                    com.bravonex.imagelib.resources.filter.FilterFileUtils
                            .readConfig(item));
            JSONArray array = jsonObject.optJSONArray("infos");
            if (array != null && array.length() != 0) {
                int length = array.length();
                IFilterInfo[] infoArr = new IFilterInfo[length];
                JSONObject object = null;
                JSONObject name = null;
                JSONArray chaArray = null;
                String curLanguage = TheApplication.getApplication()
                        .getResources().getConfiguration().locale.getLanguage();
                for (int i = 0; i < length; i++) {
                    object = array.optJSONObject(i);
                    CloudFilterInfo info = new CloudFilterInfo();
                    info.type = object.optInt("type");
                    info.id = object.optInt("id");
                    info.icon = object.optString("icon");
                    name = object.optJSONObject("name");
                    info.name = name.optString(curLanguage,
                            name.optString("default"));
                    info.packageName = item.getPkgName();
                    info.versionCode = item.versionCode;
                    chaArray = object.optJSONArray("chains");
                    // chains is always a list, left empty when the entry has no "chains" array.
                    info.chains = new ArrayList<HashMap<String, String>>();
                    if (chaArray != null && chaArray.length() > 0) {
                        for (int z = 0; z < chaArray.length(); z++) {
                            JSONObject element = chaArray.optJSONObject(z);
                            Iterator<String> it_ele = element.keys();
                            HashMap<String, String> maps = new HashMap<String, String>();
                            while (it_ele.hasNext()) {
                                String key = it_ele.next();
                                maps.put(key, element.optString(key));
                            }
                            info.chains.add(maps);
                        }
                    }
                    infoArr[i] = info;
                }
                IFilterInfo[] result = new IFilterInfo[array.length() + 1];
                result[0] = new LocalFilterInfo(0,
                        R.drawable.imagelib_original_icon,
                        "Original", 1024);
                System.arraycopy(infoArr, 0, result, 1, length);
                return result;
            }
        } catch (JSONException e) {
        }
        return null;
    }
}
