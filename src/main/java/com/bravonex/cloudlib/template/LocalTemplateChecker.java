/*
 * Handles template files on disk and the template server's JSON. Paths come from the storage root
 * and a template id: the zip sits at .Template/id.zip and unpacks into .Template/id. Parsing turns
 * poster entries into TemplateInfo objects, recursing into sub posters for groups and dropping
 * bundled templates when asked. The list readers return raw text from a cached file or the app's
 * assets for those parsers. currentTemplateId is process-wide static state, with -1 meaning none.
 */
package com.bravonex.cloudlib.template;

import android.content.Context;
import android.text.TextUtils;

import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.ResourceLockUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parses the template server's JSON, reads the cached and bundled lists, and checks the archives
 * of downloaded templates under the template directory.
 */
public class LocalTemplateChecker {
    static final String DEFAULT_ASSET = "template/poster_default.json";
    /**
     * Stays -1 until setCurrentTemplateId is called. It lives only in memory, so a new process
     * starts at -1 again.
     */
    private static long currentTemplateId = -1;

    public static String templateRoot() {
        return StoragePaths.rootDir() + "/.Template";
    }

    /** Bundled templates have drawables of their own and need no download. */
    public static boolean isLocalTemplate(long templateId) {
        // Depends on TemplateManager's map being filled; while the map is empty, no id counts as
        // bundled.
        return TemplateManager.getInstance().getLocalTemplateResIds().containsKey(templateId);
    }

    public static long getCurrentTemplateId() {
        return currentTemplateId;
    }

    public static void setCurrentTemplateId(long id) {
        currentTemplateId = id;
    }

    public static String getArchivePath(TemplateInfo info) {
        // For id 42 this is the storage root followed by /.Template/42.zip. getTemplateDir gives
        // the same path without .zip.
        return templateRoot() + File.separator + info.getTemplateId() + ".zip";
    }

    public static String getTemplateDir(TemplateInfo info) {
        return templateRoot() + File.separator + info.getTemplateId();
    }

    /** A downloaded zip with entries, or an unpacked non-empty directory holding every file the template lists. */
    public static boolean isValidArchive(TemplateInfo info, String path) {
        if (info == null || TextUtils.isEmpty(path)) return false;
        File dir = new File(path);
        // A path naming a file is taken as the zip itself and needs only one readable entry;
        // archivesContent is not checked for it.
        if (dir.isFile()) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(dir))) {
                return zip.getNextEntry() != null;
            } catch (IOException e) {
                return false;
            }
        }
        // list() gives null for a missing path, which fails the check below along with an empty
        // directory.
        String[] files = dir.list();
        if (!dir.isDirectory() || files == null || files.length == 0) return false;
        // With no files list from the server, any non-empty directory passes. With one, every
        // listed name must exist, resolved under the directory.
        if (info.archivesContent != null) {
            for (String name : info.archivesContent) {
                if (!new File(dir, name).exists()) return false;
            }
        }
        return true;
    }

    /** Unzips archive into the template's directory; entries that would land outside it fail the unpack. */
    public static boolean unpack(TemplateInfo info, String archive) {
        File dir = new File(getTemplateDir(info));
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            // The trailing separator makes the prefix test exact; without it, a directory 42 would
            // also accept an entry resolving into a sibling 42x.
            String base = dir.getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Entries such as ../other.txt resolve outside the base and turn the whole unpack
                // into false.
                if (!out.getCanonicalPath().startsWith(base)) throw new IOException("zip entry outside dir: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created because a zip may list a file before, or without, an entry
                // for its directory.
                out.getParentFile().mkdirs();
                // zip.read returns only the current entry's bytes and signals its end, so each
                // file gets exactly its own data; an existing file is overwritten.
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String fileFor(String path) {
        // Null both for an empty or missing path and for a read failure.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return null;
        try (InputStream in = new FileInputStream(path)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The list bundled with the app, used when nothing is cached. */
    public static String defaultFile(Context context) {
        // A missing asset gives null, the same as a failed read.
        try (InputStream in = context.getAssets().open(DEFAULT_ASSET)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // Bytes are collected first and decoded once as UTF-8, so a multibyte character split
        // across two 8192-byte reads stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * One template entry. With skipLocal set, bundled templates are dropped (null). Entries without
     * an id are invalid. Paid (IAP) templates start locked with money, other non-free ones with an ad.
     */
    public static TemplateInfo parseTemplateInfo(JSONObject obj, boolean skipLocal) {
        if (obj == null) return null;
        // A missing id reads as -1 and is rejected along with any negative id.
        long id = obj.optLong("id", -1);
        if (id < 0 || (skipLocal && isLocalTemplate(id))) return null;
        TemplateInfo info = new TemplateInfo();
        info.setTemplateId(id);
        // With a null fallback, a missing name stays null instead of becoming text.
        info.setName(obj.optString("name", null));
        // Without pkg_name, the id as text is used, so id 42 gives package name 42.
        info.packageName = obj.optString("pkg_name", String.valueOf(id));
        info.versionCode = obj.optInt("version");
        // optString without a fallback gives an empty string for a missing key; emptyToNull turns
        // it into null, so absent urls are null.
        info.archivesUrl = emptyToNull(obj.optString("path"));
        info.archivesSize = obj.optInt("pkg_size");
        info.product_id = emptyToNull(obj.optString("product_id"));
        info.price = obj.optString("price", "0");
        info.setValueType(obj.optInt("type"));
        info.setImageUrl(emptyToNull(obj.optString("image")));
        info.setThumbnailUrl(emptyToNull(obj.optString("icon")));
        // Read after both urls are set, so a missing icon makes the logo the image url through
        // getThumbnailUrl's fallback.
        info.logoUrl = info.getThumbnailUrl();
        info.setSize(obj.optInt("width"), obj.optInt("height"));
        info.setCamera(obj.optInt("is_camera") == 1);
        // Only is_new equal to 1 changes type; otherwise type keeps the value a new TemplateInfo
        // starts with.
        if (obj.optInt("is_new") == 1) info.type = TemplateInfo.RESOURCE_TYPE_NEW;
        JSONArray files = obj.optJSONArray("files");
        if (files != null) {
            info.archivesContent = new String[files.length()];
            // A non-string entry becomes text through optString. isValidArchive later requires
            // each of these names in the unpacked directory.
            for (int i = 0; i < files.length(); i++) info.archivesContent[i] = files.optString(i);
        }
        JSONArray subs = obj.optJSONArray("sub_posters");
        // Either flag makes a group: is_group 1 without sub_posters gives an empty subTemplates
        // array, and sub_posters alone also counts. Sub entries are parsed with skipLocal false,
        // so bundled sub templates are kept.
        if (obj.optInt("is_group") == 1 || subs != null) {
            info.setGroup(true);
            List<TemplateInfo> list = parseTemplateList(subs, false, -1);
            info.subTemplates = list.toArray(new TemplateInfo[0]);
        }
        // Checked after every field is filled, since isIapResource receives the whole info. A
        // template that is neither IAP nor value type 0 keeps the lock state it was built with.
        if (ResourceLockUtils.isIapResource(info)) {
            info.setLockState(TemplateInfo.RESOURCE_LOCKED_WITH_MONEY);
        } else if (info.getValueType() == 0) {
            info.setLockState(TemplateInfo.RESOURCE_LOCKED_WITH_AD);
        }
        return info;
    }

    /**
     * Entries that are not objects, or that parseTemplateInfo rejects, are skipped, so the list
     * can be shorter than the array. A null array gives an empty list, never null.
     */
    public static List<TemplateInfo> parseTemplateList(JSONArray array, boolean skipLocal, int source) {
        List<TemplateInfo> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            TemplateInfo info = parseTemplateInfo(array.optJSONObject(i), skipLocal);
            if (info != null) list.add(info);
        }
        return list;
    }

    /** The poster list: {"data":{"poster":[...]}}. Null when the text is missing or not that shape. */
    public static List<TemplateInfo> parseTemplates(String json, boolean skipLocal, int source) {
        // Null means the text or its data object was unusable. An empty list means a poster array
        // with no usable entries.
        JSONObject data = dataOf(json);
        JSONArray array = data == null ? null : data.optJSONArray("poster");
        return array == null ? null : parseTemplateList(array, skipLocal, source);
    }

    /** One page of a category: {"isend":bool,"data":[...]}. */
    public static List<TemplateInfo> parsePagedTemplates(String json, boolean skipLocal, int source) {
        try {
            // Unparsable or null text ends in the catch and gives null, while a missing data array
            // gives an empty list.
            return parseTemplateList(new JSONObject(json).optJSONArray("data"), skipLocal, source);
        } catch (Exception e) {
            return null;
        }
    }

    /** Categories: {"data":{"category":[{"id","name","poster":[...]}]}}. */
    public static List<TemplateCategory> parseCategories(String json) {
        JSONObject data = dataOf(json);
        JSONArray array = data == null ? null : data.optJSONArray("category");
        if (array == null) return null;
        List<TemplateCategory> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            // Non-object entries are skipped. A category without poster gets an empty list, a
            // missing name becomes an empty string, and a missing id becomes 0.
            if (obj == null) continue;
            TemplateCategory category = new TemplateCategory(obj.optInt("id"), obj.optString("name"));
            category.setTemplates(parseTemplateList(obj.optJSONArray("poster"), false, -1));
            list.add(category);
        }
        return list;
    }

    private static JSONObject dataOf(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            // A top-level value or a data value that is not an object gives null.
            return new JSONObject(json).optJSONObject("data");
        } catch (Exception e) {
            return null;
        }
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }
}
