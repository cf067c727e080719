/*
 * Holds a snapshot of one DownloadManager row: its status, source and local URIs, and byte counts.
 * queryById runs a query filtered by id, reads only the first row, closes the cursor and returns
 * the values. When there is no row or no cursor, the defaults apply, so status reads as
 * STATUS_FAILED. progress turns the byte counts into a whole percentage.
 */
package com.bravonex.app.common.updater

import android.app.DownloadManager
import android.database.Cursor
import com.bravonex.baselib.filelog.StoragePaths

data class DownloadCursor(
    val status: Int = DownloadManager.STATUS_FAILED,
    val uri: String = "",
    val localUri: String = "",
    val totalSizeBytes: Long = 0L,
    val bytesDownloadSoFar: Long = 0L
) {
    companion object {
        private fun fromCursor(cursor: Cursor?): DownloadCursor {
            // A null cursor, or one with no first row, yields the default instance.
            val row = cursor?.takeIf { it.moveToFirst() } ?: return DownloadCursor()
            return DownloadCursor(
                status = row.getInt(row.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                uri = row.getString(row.getColumnIndex(DownloadManager.COLUMN_URI)) ?: "",
                localUri = row.getString(row.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) ?: "",
                totalSizeBytes = row.getLong(row.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                bytesDownloadSoFar = row.getLong(row.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            )
        }

        fun queryById(manager: DownloadManager, id: Long): DownloadCursor {
            val cursor = manager.query(DownloadManager.Query().setFilterById(id))
            val result = fromCursor(cursor)
            // The values are already copied into the result, so closing the cursor here is safe.
            StoragePaths.closeQuietly(cursor)
            return result
        }
    }

    /**
     * Multiplies before dividing to keep integer precision; for example, 512 of 2048 bytes gives
     * 51200 / 2048 = 25. A total of zero or less gives 0.
     */
    val progress: Int
        get() = if (totalSizeBytes > 0) {
            (bytesDownloadSoFar * 100L / totalSizeBytes).toInt()
        } else {
            0
        }
}
