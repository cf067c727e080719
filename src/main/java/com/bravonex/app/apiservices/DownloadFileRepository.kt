/*
 * Downloads a URL to a local file on an IO-dispatched global coroutine and reports the outcome on
 * a channel. getFile splits the URL into a base and a path with query, builds a DownloadApiService
 * through the shared factory with the no-cache interceptor, and streams the body to disk in
 * writeResponseBody. A DownloadResult is sent in a finally block, with success false when the
 * request or the write fails. Exceptions that escape the coroutine reach ExceptionHandler, which
 * logs them.
 */
package com.bravonex.app.apiservices

import android.net.Uri
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import okhttp3.ResponseBody

class DownloadFileRepository {
    private val apiServiceFactory = ApiServiceFactory()
    /**
     * Registered under CoroutineExceptionHandler.Key, so the scope uses it for uncaught exceptions
     * from launched coroutines.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler.Key)
    /**
     * GlobalScope carries no Job, so these downloads are not cancelled with any owner.
     */
    private val scope = GlobalScope +
            exceptionHandler + Dispatchers.IO

    fun getFile(path: String, filename: String, channle: SendChannel<DownloadResult>) {
        scope.launch {
            val uri = Uri.parse(path)
            val baseUrl = "${uri.scheme}://${uri.authority}"
            val requestPath = "${uri.encodedPath}${if (uri.encodedQuery?.isNotEmpty() == true) "?${uri.encodedQuery}" else ""}"

            var success = false
            try {
            // Passing productionHost rewrites the factory's stored production host, which all
            // downloads from this repository share.
            val apiService = apiServiceFactory.buildService(
                clz = DownloadApiService::class.java,
                interceptors = listOf(noCacheInterceptor),
                productionHost = baseUrl
            )
            var responseBody: ResponseBody? = null
            // A failed request leaves responseBody null, so writeResponseBody returns false
            // instead of the exception propagating.
            try {
                responseBody = apiService.getFile(requestPath).await()
            } catch (exception: Exception) {
            }

            success = writeResponseBody(responseBody, filename)
            } finally {
            // In finally so the receiver gets a result even if building the service or writing
            // throws; send suspends until the channel accepts the value.
            channle.send(DownloadResult(success, filename))
            }
        }
    }

    private fun deleteFile(file: File) {
        try {
            file.delete()
        } catch (e: Exception) { }
    }

    /**
     * Returns false for a null body, and on an IOException after deleting the partial file; any
     * other exception propagates to getFile.
     */
    private fun writeResponseBody(body: ResponseBody?, filePath: String): Boolean {
        body ?: return false
        val file = File(filePath)
        try {
            try {
                // A filename with no parent makes File(null) throw, which is ignored here.
                File(file.parent).mkdirs() // just in case if parent directory not created
            } catch (ignore: Exception) { }

            body.byteStream().use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    val fileReader = ByteArray(4096)
                    // contentLength is -1 when the length is unknown; it is used only in the log
                    // line.
                    val fileSize = body.contentLength()
                    var fileSizeDownloaded: Long = 0

                    // Copies at most 4096 bytes per read until read returns -1; a 10000-byte body
                    // could arrive as 4096, 4096 and 1808.
                    while (true) {
                        val read: Int = inputStream.read(fileReader)

                        if (read == -1) {
                            break
                        }

                        outputStream.write(fileReader, 0, read)

                        fileSizeDownloaded += read
                        AppLog.warn(
                            "writeResponseBodyToDisk file download: " + fileSizeDownloaded + " of " + fileSize
                        )
                    }

                    outputStream.flush()
                }
            }

        } catch (e: IOException) {
            // Removes the partly written file so no truncated download is left on disk.
            deleteFile(file)
            return false
        }

        return true
    }

    /**
     * Logs and reports the exception only; getFile's finally block has already sent a result
     * unless send itself failed.
     */
    class ExceptionHandler(key: CoroutineContext.Key<*>)
        : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLog.warn("DownloadFileRepository app scope exception $exception")
            CrashlyticsUtils.logException(Throwable("DownloadFileRepository app scope exception $exception"))
        }
    }
}
