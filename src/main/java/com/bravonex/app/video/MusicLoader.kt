/*
 * Reads the device's shared audio collection and turns each matching row into a MyMusicItem with a
 * content URI built from its row id. Only rows flagged as music whose display name ends in mp3 or
 * aac are queried, sorted by modification date with the newest first. Rows with an empty file
 * path, or a path containing the photo-editor music directory, are dropped, and at most 2000 items
 * are kept. Any exception is logged and the items gathered up to that point are returned, so
 * callers get a possibly empty list and never an error.
 */
package com.bravonex.app.video

import android.content.ContentUris
import android.provider.MediaStore
import android.text.TextUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.gridlog.DebugEvent
import com.bravonex.baselib.util.CrashlyticsUtils

class MusicLoader {
    companion object {}
    // Load song list
    fun queryMusic(): ArrayList<MyMusicItem> {
        // list of songsItems
        val list: ArrayList<MyMusicItem> = ArrayList()

        try {
            val contentResolver = TheApplication.getAppContext().contentResolver
            // The projection asks for just the seven columns read below, and the descending
            // DATE_MODIFIED order means the 2000-item cap keeps the most recently modified files.
            val cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Audio.AudioColumns._ID,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.DATE_MODIFIED,
                    MediaStore.Audio.AudioColumns.MIME_TYPE,
                    MediaStore.Audio.AudioColumns.DATA
                ),
                "is_music!= 0 AND (" +
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME + " LIKE '%mp3'" +
                    "OR " +
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME + " LIKE '%aac' " + ")",
                null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
            )

            if (cursor != null) {
                val start = System.currentTimeMillis()
                if (cursor.count > 0) {
                    // The loop ends at the last row or once 2000 items have been added, whichever
                    // comes first; filtered-out rows do not count toward the cap.
                    while (cursor!!.moveToNext() && list!!.size < 2000) {
                        // The id is read as text and parsed to Long for the URI, so a non-numeric
                        // id throws and is caught below, ending the load with the items gathered
                        // so far.
                        val id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                        val uri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            id.toLong()
                        )
                        val artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST))
                        val title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE))
                        val displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                        val dataModified = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED))
                        val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))
                        val data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                        if (!TextUtils.isEmpty(data) &&
                            !data.contains(StoragePaths.getPhotoEditorAppMusicPath())
                        ) {
                            val audioItem = MyMusicItem(
                                id, uri, artist, title, displayName,
                                dataModified, mimeType, data
                            )
                            list.add(audioItem)
                        }
                    }
                }

                // Only the row loop is timed, and the logged count is every row the cursor
                // returned, not the number of items kept.
                var delta = System.currentTimeMillis() - start
                DebugEvent.logCount(cursor.count, delta)
                cursor.close()
            }
        } catch (e: Exception) {
            CrashlyticsUtils.logException(e)
        }
        return list
    }
}
