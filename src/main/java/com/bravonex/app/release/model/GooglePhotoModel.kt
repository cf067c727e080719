/*
 * Resolves a batch of content URIs to local file paths and delivers them once, tagged with the
 * caller's session, through resultLiveData. checkAndDownloadGooglePhoto reads each URI's first
 * cursor row. When that row carries a file path, the path is used as is. Otherwise the content is
 * copied on the IO dispatcher into a GooglePhoto folder under the external storage dir and
 * announced to the media scanner. Work runs in a main-thread scope that onCleared cancels, so a
 * cleared model posts nothing.
 */
package com.bravonex.app.release.model

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.util.MD5Util
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GooglePhotoModel : ViewModel(), CoroutineScope {
    private val scope = MainScope()
    override val coroutineContext: kotlin.coroutines.CoroutineContext
        get() = scope.coroutineContext

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    /**
     * Gets one value per finished checkAndDownloadGooglePhoto call, set from the main thread.
     */
    val resultLiveData = MutableLiveData<DownloadResult>()

    /**
     * session echoes the caller's tag so a result can be matched to its request; result keeps
     * input order and leaves out skipped URIs.
     */
    class DownloadResult(val session: String, val result: ArrayList<String>)

    private fun writeStreamToFile(file: File, inputStream: InputStream) {
        FileOutputStream(file).use { inputStream.copyTo(it) }
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first; the added separator keeps a
     * sibling such as GooglePhotoX from matching, and the folder itself does not count as inside.
     */
    private fun isInsideFolder(folderPath: String, filePath: String): Boolean {
        val base = File(folderPath).canonicalFile
        val target = File(filePath).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    fun checkAndDownloadGooglePhoto(
        session: String,
        photoUris: ArrayList<Uri>,
        context: Context,
    ) {
        // Runs on the main dispatcher and only the copy switches to IO, so URIs are handled one
        // after another.
        launch {
            val savedPaths = ArrayList<String>()
            for (uri in photoUris) {
                var query: Cursor? = null
                try {
                    query = context.contentResolver.query(uri, null, null, null, null)
                    // Only the first row is read.
                    query!!.moveToFirst()

                    val dataColumnIndex =
                        query.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)
                    val mimeTypeColumnIndex =
                        query.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE)
                    val displayNameColumnIndex =
                        query.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME)
                    val titleColumnIndex =
                        query.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)

                    // get the file mime type
                    val mimeType = query.getString(mimeTypeColumnIndex)
                    // get the file path
                    val dataPath = query.getString(dataColumnIndex)

                    // get file info
                    val displayName = if (displayNameColumnIndex >= 0) query.getString(
                        displayNameColumnIndex
                    ) else ""
                    val title = if (titleColumnIndex >= 0) query.getString(titleColumnIndex) else ""
                    val folderPath = "${StoragePaths.getExternalDir().absolutePath}/GooglePhoto"

                    try {
                        File(folderPath).mkdirs()
                    } catch (e: Exception) {
                    }

                    var endsWith = ""
                    // With no name, the file is named by the MD5 of the URI string plus .jpg or
                    // .mp4 from the MIME type; otherwise title and display name are joined, e.g.
                    // title a and name b.jpg give GooglePhoto/a_b.jpg.
                    if (displayName.isNullOrEmpty() && title.isNullOrEmpty()) {
                        if (mimeType.contains("image/"))
                            endsWith = "$folderPath/${MD5Util.getMd5ByString(uri.toString())}.jpg"
                        else if (mimeType.contains("video/"))
                            endsWith = "$folderPath/${MD5Util.getMd5ByString(uri.toString())}.mp4"
                    } else
                        endsWith = "$folderPath/${title}_$displayName"


                    // without a local file path, copy the content into the GooglePhoto folder
                    if (dataPath.isNullOrEmpty()) {
                        // A name with path parts such as ../x resolves outside the folder, so the
                        // URI is skipped with nothing written.
                        if (!isInsideFolder(folderPath, endsWith)) {
                            continue
                        }
                        withContext(Dispatchers.IO) {
                            var inputStream: InputStream? = null
                            try {
                                // A FileNotFoundException is only logged; any other exception
                                // leaves withContext and the outer catch drops the URI.
                                inputStream = context.contentResolver.openInputStream(uri)
                                writeStreamToFile(File(endsWith), inputStream!!)
                                inputStream.close()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } finally {
                                // Closes the stream even when the copy throws.
                                if (inputStream != null) {
                                    try {
                                        inputStream.close()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }

                        // The path is kept only if a file is present after the copy.
                        if (File(endsWith).exists()) {
                            savedPaths.add(endsWith)
                            // Asks the media scanner to index the new file; a failed broadcast is
                            // ignored and the path is still kept.
                            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            val fileUri = Uri.fromFile(File(endsWith))
                            scanIntent.data = fileUri
                            try {
                                context.sendBroadcast(scanIntent)
                            } catch (e: Exception) {
                            }
                        }
                    } else {
                        // A provider-reported path is returned unchanged, with nothing copied.
                        savedPaths.add(dataPath)
                    }
                } catch (e: Exception) {
                } finally {
                    // Any failure on one URI drops it silently and the loop goes on; the cursor is
                    // closed either way.
                    if (query != null) {
                        try {
                            query.close()
                        } catch (e: Exception) {
                        }
                    }
                }

            }
            // Posted even when every URI was skipped and the list is empty.
            resultLiveData.setValue(DownloadResult(session, savedPaths))
        }
    }
}
