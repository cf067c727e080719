/*
 * Keeps one process-wide registry of downloaded templates, loaded from downloaded.json and
 * favourite.json under the template root on the first getInstance. The downloaded list changes
 * through synchronized methods, and saveTemplate and removeTemplate write it back. Ad unlocks are
 * kept in shared preferences as a set of id strings, read fresh on each check. The map of bundled
 * template ids and an in-memory copy of one store page are held here too. clearInstance drops it
 * all, so the next getInstance reloads from disk.
 */
package com.bravonex.cloudlib.template;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The downloaded templates (kept in a JSON file beside them), ad-unlocked ids (preferences), the
 * favourites list and the last loaded store page.
 */
public class TemplateManager implements com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo> {
    private static final String PREFS = "template_manager";
    /**
     * Created lazily by getInstance and reset by clearInstance; both lock on the class.
     */
    private static TemplateManager instance;

    /**
     * Most recent first: addTemplate puts each saved template at the head.
     */
    private final LinkedList<TemplateInfo> downloaded = new LinkedList<>();
    private final List<TemplateInfo> favourites = new ArrayList<>();
    /**
     * Starts empty; entries are added through the map getLocalTemplateResIds returns, and any key
     * here makes LocalTemplateChecker treat that id as bundled.
     */
    private final Map<Long, Integer> localTemplateResIds = new HashMap<>();
    private List<TemplateInfo> cachedTemplates;
    private int cachedPage = 1;
    private TemplateInfo currentHolder;

    public static synchronized TemplateManager getInstance() {
        if (instance == null) {
            instance = new TemplateManager();
            // A missing, unreadable or malformed file gives an empty list, so loading never fails
            // on a bad list file.
            instance.downloaded.addAll(instance.readList("downloaded.json"));
            instance.favourites.addAll(instance.readList("favourite.json"));
        }
        return instance;
    }

    private File listFile(String name) {
        return new File(LocalTemplateChecker.templateRoot(), name);
    }

    private List<TemplateInfo> readList(String name) {
        File f = listFile(name);
        if (!f.exists()) return new ArrayList<>();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            // The TypeToken keeps the element type, so Gson builds TemplateInfo objects rather
            // than maps. Transient fields such as progress and bound views come back at their
            // defaults. A JSON null gives null, handled below.
            List<TemplateInfo> list = new Gson().fromJson(r, new TypeToken<List<TemplateInfo>>() {}.getType());
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Serialises a copy of the list. Write errors are dropped, and the in-memory list stays as it
     * is.
     */
    private synchronized void persist() {
        File f = listFile("downloaded.json");
        f.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            new Gson().toJson(new ArrayList<>(downloaded), w);
        } catch (Exception ignored) {
        }
    }

    private SharedPreferences prefs() {
        return TheApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Forgets the loaded lists; the next getInstance reads them from disk again. */
    public static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * Both getters return the live list, so a caller's changes are seen here but reach disk only
     * at the next persist.
     */
    public List<TemplateInfo> getTemplateList() { return downloaded; }

    public List<TemplateInfo> getDownloadedTemplates() { return downloaded; }

    public List<TemplateInfo> getFavouriteTemplates() { return favourites; }

    public Map<Long, Integer> getLocalTemplateResIds() { return localTemplateResIds; }

    public synchronized boolean isDownloaded(TemplateInfo info) {
        if (info == null) return false;
        // Bundled templates need no list entry and no files.
        if (LocalTemplateChecker.isLocalTemplate(info.getTemplateId())) return true;
        // Being listed is not enough: the unpacked directory must also pass isValidArchive, so
        // deleted files make this report false.
        return indexOf(info) >= 0 && LocalTemplateChecker.isValidArchive(info, info.getDecompressedPath());
    }

    private int indexOf(TemplateInfo info) {
        for (int i = 0; i < downloaded.size(); i++) {
            // Matches by numeric id only, so a different object for the same template is found.
            if (downloaded.get(i).getTemplateId() == info.getTemplateId()) return i;
        }
        return -1;
    }

    /** Puts the template at the head of the downloaded list, replacing an older entry with its id. */
    public synchronized void addTemplate(TemplateInfo info) {
        if (info == null) return;
        int i = indexOf(info);
        // With ids 5, 3, 7, adding 7 removes the old entry and gives 7, 5, 3, the new object
        // replacing the old one.
        if (i >= 0) downloaded.remove(i);
        downloaded.addFirst(info);
    }

    public synchronized void saveTemplate(TemplateInfo info) {
        addTemplate(info);
        persist();
    }

    public synchronized void removeTemplate(TemplateInfo info) {
        if (info == null) return;
        int i = indexOf(info);
        if (i >= 0) {
            downloaded.remove(i);
            persist();
        }
    }

    /** The resource cleaner's entry: the same as deleteResource. */
    @Override
    public boolean removeResource(BaseResourcesInfo resource, boolean delete) {
        return deleteResource(resource, delete);
    }

    /** Drops the template from the list and, when asked, its archive and unpacked files. */
    public boolean deleteResource(BaseResourcesInfo resource, boolean deleteFiles) {
        // Non-template resources get false. For templates the result is always true, whether or
        // not anything existed.
        if (!(resource instanceof TemplateInfo)) return false;
        TemplateInfo info = (TemplateInfo) resource;
        // The list entry goes first; removeTemplate persists only if the entry was present.
        removeTemplate(info);
        if (deleteFiles) {
            new File(LocalTemplateChecker.getArchivePath(info)).delete();
            // The directory is removed depth first, since a non-empty directory cannot be deleted.
            deleteDir(new File(LocalTemplateChecker.getTemplateDir(info)));
        }
        // Resetting progress to 0 makes any bound views show the template as not downloaded again.
        info.setProgress(0);
        return true;
    }

    private static void deleteDir(File f) {
        File[] children = f.listFiles();
        // Children go first because File.delete fails on a non-empty directory. A plain file has
        // no children (null) and is simply deleted.
        if (children != null) for (File c : children) deleteDir(c);
        f.delete();
    }

    private Set<String> unlockedIds() {
        // Copied because the set from getStringSet must not be modified, and a fresh set lets
        // putStringSet store the changed value.
        return new HashSet<>(prefs().getStringSet("unlocked", new HashSet<>()));
    }

    public boolean isUnlocked(TemplateInfo info) {
        // Ids are stored as decimal strings, 42 as "42".
        return info != null && unlockedIds().contains(String.valueOf(info.getTemplateId()));
    }

    public void markUnlocked(TemplateInfo info) {
        if (info == null) return;
        Set<String> ids = unlockedIds();
        ids.add(String.valueOf(info.getTemplateId()));
        // apply writes to disk in the background, but the preferences object updates at once, so
        // isUnlocked sees the new id straight away.
        prefs().edit().putStringSet("unlocked", ids).apply();
        // Only this object's lock state changes. Other copies of the template keep their old
        // state, but isUnlocked still finds the id for them.
        info.setLockState(BaseResourcesInfo.RESOURCE_LOCKED_AD_UNLOCKED);
    }

    /** Owned: bought, unlocked by premium, or unlocked with an ad. */
    public boolean isOwned(TemplateInfo info) {
        if (info == null) return false;
        // Money and premium unlocks come from this object's lock state. An ad unlock is also found
        // in preferences, so it survives for a template parsed again as locked.
        int lock = info.getLockState();
        return lock == BaseResourcesInfo.RESOURCE_LOCKED_MONEY_UNLOCKED
                || lock == BaseResourcesInfo.RESOURCE_LOCKED_PREMIUM_UNLOCKED || isUnlocked(info);
    }

    /**
     * Reads preferences once for each template not already bought or premium-unlocked.
     */
    public synchronized List<TemplateInfo> getOwnedTemplates() {
        List<TemplateInfo> owned = new ArrayList<>();
        for (TemplateInfo info : downloaded) if (isOwned(info)) owned.add(info);
        return owned;
    }

    public void setCurrentHolder(TemplateInfo holder) { currentHolder = holder; }


    /**
     * The copy keeps later changes to the caller's list out of the cache. A null list clears the
     * templates but still records the page.
     */
    public void saveCache(int page, List<TemplateInfo> list) {
        cachedPage = page;
        cachedTemplates = list == null ? null : new ArrayList<>(list);
    }

    /**
     * Null until saveCache is given a list, and null again after clearCache.
     */
    public List<TemplateInfo> getCachedTemplates() { return cachedTemplates; }

    public int getCachedPage() { return cachedPage; }

    public void clearCache() {
        cachedTemplates = null;
        cachedPage = 1;
    }
}
