/*
 * Feeds FilterGroupList a two-package store response and checks how each entry is resolved against
 * local state. Film has its plugin files on disk at the version given, and retro is marked
 * unlocked beforehand. Film's archieveState of 2 goes with files found on disk, retro's 1 with
 * none.
 */
package com.bravonex.imagelib.resources.filter;

import static org.junit.Assert.*;

import com.bravonex.baselib.filelog.StoragePaths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupListTest {
    /**
     * Retro has a negative version and no path or size, yet it is still listed, as size 2 shows.
     */
    private static final String JSON = "{\"packages\":[{\"id\":7,\"name\":\"Film\",\"pkgName\":\"film\",\"version\":3,"
            + "\"path\":\"http://x/film.zip\",\"is_new\":1,\"pkg_size\":1200},"
            + "{\"id\":8,\"name\":\"Retro\",\"pkgName\":\"retro\",\"version\":-2}]}";

    @Test
    public void storeListResolvesDownloadsAndOwnedPackages() throws Exception {
        String dir = FilterFileUtils.groupDirectory("film", 3);
        new File(dir).mkdirs();
        StoragePaths.writeText("{\"infos\":[{\"icon\":\"i.png\",\"extra\":{\"lookup\":\"l.png\"}}]}", new File(dir, "plugin"), "UTF-8");
        new File(dir, "i.png").createNewFile();
        new File(dir, "l.png").createNewFile();
        // markUnlocked works by package name, not by id; its effect shows as retro's lock state 4.
        FilterGroupManager.markUnlocked("retro");

        FilterGroupList list = new FilterGroupList();
        list.onResult(new JSONObject(JSON), false, true, 1);

        assertEquals(2, list.size());
        FilterGroupInfo film = list.findGroupById("7"), retro = list.findGroupById("8");
        assertEquals("film", film.packageName);
        assertEquals(2, film.type);
        assertEquals(1200, film.archivesSize);
        assertEquals(2, film.archieveState);
        // archivesPath must be the very string groupDirectory returned.
        assertEquals(dir, film.archivesPath);
        assertEquals(1, retro.archieveState);
        assertEquals(4, retro.getLockState());
        // An id not in the response gives null.
        assertNull(list.findGroupById("9"));
    }
}
