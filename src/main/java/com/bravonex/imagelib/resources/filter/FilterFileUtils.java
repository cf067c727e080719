/*
 * Maps each filter group to its own directory under FILTER_DIR, checks that a downloaded group's
 * files are all present, and reads the group's plugin and config text. isGroupReady first needs
 * the directory to exist, then parses the plugin JSON and checks each listed icon and each screen,
 * normal, acv, overlay or lookup file named under "extra". Any failure deletes the whole group
 * directory through deleteGroupDir. loadInfos chooses the chained loader when the config file has
 * text. The class also builds the catalog query URL template, the per-kind cache file and the
 * group icon lookup.
 */
package com.bravonex.imagelib.resources.filter;

import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.support.ServerUrls;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特效文件操作类
 */

public class FilterFileUtils {

    public static final String FILTER_DIR = ResourceFileUtils.defaultDirectory + "/.filter/";

    /**
     * Built once when the class is initialised. The template has five placeholders, filled in
     * order with the new flag, country, locale, app version and OS release.
     */
    public static final String URL_FORMAT = buildUrlFormat();


    private static String buildUrlFormat() {
        return ServerUrls.getWebBaseUrl()
                + "/v2/filter?"
                + "ml=12"
                + "&new=%d"
                + "&country=%s"
                + "&locale=%s"
                + "&version=%s"
                + "&platform=android"
                + "&platform_version=%s"
                + ServerUrls.getTestSuffix();
    }

    /**
     * Resolves inside the app's private files directory, so kind 2 gives "filter_info2".
     * FilterGroupManager uses kind 1 for the normal list and kind 2 for the new list.
     */
    public static File infoFile(int kind) {
        return TheApplication.getApplication().getFileStreamPath("filter_info" + kind);
    }

    /**
     * For pkg "abc" and versionCode -7 this gives FILTER_DIR + "abc7/". Because of Math.abs,
     * versions 7 and -7 share one directory. An empty pkg returns "", so callers that append file
     * names build relative paths.
     */
    public static String groupDirectory(String pkg, int versionCode) {
        if(TextUtils.isEmpty(pkg)) return "";
        return FILTER_DIR + pkg + Math.abs(versionCode) + File.separator;
    }

    public static boolean isGroupReady(FilterGroupInfo info) {
        if(info == null) return false;
        // The existence check comes first, so a group that was never extracted fails without
        // touching the plugin file.
        if(!new File(groupDirectory(info.packageName, info.versionCode)).exists()) {
            return false;
        }
        return checkGroupFiles(info);
    }

    /**
     * Every false result comes after deleteGroupDir, so a false return also means the group's
     * files have been removed.
     */
    private static boolean checkGroupFiles(FilterGroupInfo info) {
        JSONObject plugin = null;
        try {
            String pluginContent = readPlugin(info);
            if(TextUtils.isEmpty(pluginContent)) {
                deleteGroupDir(info);
                return false;
            }
            plugin = new JSONObject(pluginContent);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // plugin stays null only when the JSONException above was caught, so a malformed plugin
        // file takes the same delete-and-fail path as an empty one.
        if(plugin == null) {
            deleteGroupDir(info);
            return false;
        }
        JSONArray infoArray = plugin.optJSONArray("infos");
        if(infoArray == null || infoArray.length() == 0) {
            deleteGroupDir(info);
            return false;
        }
        for(int i = 0, length = infoArray.length(); i < length; ++i) {
            JSONObject filterInfo = infoArray.optJSONObject(i);
            String baseDir = groupDirectory(info.packageName, info.versionCode);
            // optString returns "" for a missing "icon" key. The path then becomes baseDir itself,
            // and since the directory was just confirmed to exist, that entry passes.
            String file = baseDir + filterInfo.optString("icon");
            if(!TextUtils.isEmpty(file) && !new File(file).exists()) {
                deleteGroupDir(info);
                return false;
            }
            JSONObject extra = filterInfo.optJSONObject("extra");
            for(Iterator<String> keys = extra.keys(); keys.hasNext();) {
                String key = keys.next();
                // Only these five keys name asset files to check; any other key under "extra" is
                // skipped.
                if(!key.equals("screen") && !key.equals("normal") && !key.equals("acv")
                        && !key.equals("overlay") && !key.equals("lookup")) {
                    continue;
                }
                String value = extra.optString(key);
                file = baseDir + value;
                if(!TextUtils.isEmpty(file) && !new File(file).exists()) {
                    deleteGroupDir(info);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares package names ignoring case against the persisted downloaded list and returns the
     * first match. Returns null when that list is null, empty or has no match.
     */
    public static FilterGroupInfo findGroupByPkg(String pkg){
        List<FilterGroupInfo> installedGroupList = FilterGroupManager.getInstance().getResourceList();
        if(installedGroupList != null && installedGroupList.size() > 0) {
            for(FilterGroupInfo iter : installedGroupList) {
                if(iter.getPkgName() == null) {
                    continue;
                }
                if(iter.getPkgName().equalsIgnoreCase(pkg)) {
                    return iter;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the plugin file is absent or cannot be read, so checkGroupFiles treats
     * both cases as an empty plugin.
     */
    public static String readPlugin(FilterGroupInfo info) {
        String baseDir = FilterFileUtils.groupDirectory(info.packageName, info.versionCode);
        File plugin = new File(baseDir + "plugin");
        if(plugin.exists()) {
            try {
                InputStream inputStream = new FileInputStream(plugin);
                return StoragePaths.readString(inputStream, "utf-8");
            } catch(IOException e) {
                return null;
            }
        }
        return null;
    }

    public static String readConfig(FilterGroupInfo info) {
        String baseDir = FilterFileUtils.groupDirectory(info.packageName, info.versionCode);
        File config = new File(baseDir + "config");
        if( config.exists() ) {
            try {
                InputStream inputStream = new FileInputStream(config);
                return StoragePaths.readString(inputStream, "utf-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The config text is read here only to test whether it is non-empty; both loaders receive the
     * group itself, not this text.
     */
    public static IFilterInfo[] loadInfos(FilterGroupInfo group) {
        String content = FilterFileUtils.readConfig(group);
        if(!TextUtils.isEmpty(content)) {
            return FilterInfoLoader.loadChainFilterInfos(group);
        } else {
            return FilterInfoLoader.loadFilterInfos(group);
        }
    }

    /**
     * Returns true whatever StoragePaths.deleteFile manages to remove.
     */
    public static boolean deleteGroupDir(FilterGroupInfo info) {
        String baseDir = FilterFileUtils.groupDirectory(info.packageName, info.versionCode);
        File groupDir = new File(baseDir);
        StoragePaths.deleteFile(groupDir);
        return true;
    }

    public static int iconResourceFor(String iconName){
        if(TextUtils.isEmpty(iconName)){
            return -1;
        }else{
            // Only "glitter" is matched ignoring case; the other names must match exactly. So
            // "Glitter" gets the glitter icon, while "Christmas" returns -1.
            if(iconName.toLowerCase().equals("glitter")){
                return R.drawable.filter_glitter_group_icon;
            }else if(iconName.equals("christmas")){
                return R.drawable.filter_christmas_group_icon_1;
            }else if(iconName.equals("spooky")){
                return R.drawable.filter_selfie_group_icon_1;
            }else{
                return -1;
            }
        }
    }

    /**
     * Returns true as soon as one group has type RESOURCE_TYPE_NEW. Returns false for a null or
     * empty list.
     */
    public static boolean hasNewGroup(FilterGroupList filterGroupList) {
        if(filterGroupList != null && filterGroupList.size() > 0) {
            for(FilterGroupInfo iter : filterGroupList) {
                if(iter.type == BaseResourcesInfo.RESOURCE_TYPE_NEW) {
                    return true;
                }
            }
        }
        return false;
    }
}
