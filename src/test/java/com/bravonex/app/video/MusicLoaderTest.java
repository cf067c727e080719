/*
 * Checks how MusicLoader filters device audio rows. A fake content provider registered under the
 * media authority answers every query with three rows, and queryMusic must keep only the ordinary
 * song. It drops the row under the app's own music folder and the row whose path is empty.
 */
package com.bravonex.app.video;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bravonex.baselib.filelog.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicLoaderTest {
    public static class DeviceSongs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // MatrixCursor takes the caller's projection, so each seven-value row must match the
            // column order that MusicLoader asks for; addRow throws if the lengths differ.
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{"7", "Artist", "Song", "song.mp3", "200", "audio/mpeg", "/sdcard/Music/song.mp3"});
            c.addRow(new Object[]{"8", "App", "Bundled", "app.mp3", "100", "audio/mpeg", StoragePaths.getPhotoEditorAppMusicPath() + "/app.mp3"});
            c.addRow(new Object[]{"9", "None", "Gone", "gone.aac", "50", "audio/aac", ""});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void keepsDeviceSongsButNotTheAppsOwnMusicNorRowsWithoutAFile() {
        // Registering the provider under the MediaStore authority "media" makes MusicLoader's
        // queries land here.
        Robolectric.buildContentProvider(DeviceSongs.class).create("media");
        List<MyMusicItem> songs = new MusicLoader().queryMusic();
        assertEquals(1, songs.size());
        assertEquals("Song", songs.get(0).getTitle());
        assertEquals("/sdcard/Music/song.mp3", songs.get(0).getPath());
    }
}
