/*
 * Fetches the cloud grid layout list over HTTP and publishes the outcome through the layouts
 * LiveData as a CloudLayoutResult. The constructor builds the CloudLayoutsApi service with a
 * header interceptor. loadLayoutListWithJob launches a Main-thread coroutine that sends the common
 * query parameters, awaits and parses the reply on the IO dispatcher, and races it against a
 * 30-second timer. Exceptions that escape the coroutine reach LoadErrorHandler, which posts a
 * Failure.
 */
package com.bravonex.app.common

import android.content.Context
import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.bravonex.app.cloud.layouts.CloudLayoutResponse
import com.bravonex.app.cloud.layouts.CloudLayoutResult
import com.bravonex.app.cloud.layouts.CloudLayoutsApi
import com.bravonex.app.network.ApiClient
import com.bravonex.app.points.Platform
import com.bravonex.app.points.api.ApiException
import com.bravonex.app.points.api.ApiExceptionUtils
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.util.AppLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.Response

class CloudGridLayoutRepository {
    /**
     * Set directly on Main by the load coroutine, but posted by LoadErrorHandler, which may run on
     * any thread.
     */
    val layouts = MutableLiveData<CloudLayoutResult>()
    private val exceptionHandler = LoadExceptionHandler()
    private val scope = GlobalScope + exceptionHandler
    private val apiClient = ApiClient()
    private val api: CloudLayoutsApi

    init {
        val extraHeader = arrayOf<Interceptor>(
                HeaderInterceptor()
        )

        val userName = ""
        val passwd = ""

        // An empty userName selects the production CDN host with no credentials; otherwise the
        // credentialed overload is called with an empty host.
        api = if (userName.isEmpty()) {
            val host = Platform.getProductionCdnHost()
            apiClient.createService(CloudLayoutsApi::class.java, extraHeader.toList(), host)
        } else {
            apiClient.createService(CloudLayoutsApi::class.java, extraHeader.toList(), "", userName, passwd)
        }
    }

    /**
     * Code 0 with both payload and layouts present gives Success, and code 0 missing either gives
     * Failure(111). Any other code is thrown, and the caller's catch turns it into a Failure; for
     * example, code 5 becomes Failure(5, ApiException(5)).
     */
    private fun parseResponse(rsp: CloudLayoutResponse) = when (rsp.code) {
        0 -> rsp.payload?.layouts?.let { CloudLayoutResult.Success(it) } ?: run {
            CloudLayoutResult.Failure(111, ApiException(111))
        }
        else -> throw ApiException(rsp.code)
    }

    @Suppress("MemberVisibilityCanBePrivate", "CanBeParameter", "unused")
    private class LoadExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLog.verbose("CloudGridLayoutRepository coroutine got ex $exception")
        }
    }

    @Suppress("MemberVisibilityCanBePrivate", "CanBeParameter", "unused")
    private class HeaderInterceptor: Interceptor {
        /**
         * header() replaces any existing value with the same name, so each request carries exactly
         * one of each header.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
                .header("X-UniqueID", "0")
                .header("X-SessionToken", "")
                .build()
            return chain.proceed(request)
        }
    }

    /**
     * Query parameters for every layout request; country, locale and version are read fresh on
     * each call.
     */
    private fun commonParams(ctx: Context) = mapOf<String, String>(
        "ml" to "1",
        "new" to "0",
        "country" to DialogUtils.getCountry(),
        "locale" to DialogUtils.getLocaleString(),
        "version" to DialogUtils.getVersionName(ctx),
        "platform" to "android",
        "platform_version" to Build.VERSION.RELEASE
    )

    fun loadLayoutListWithJob(ctx: Context): Job {
        // A new scope per call, so any exception escaping this coroutine reaches LoadErrorHandler.
        val loadScope = GlobalScope + LoadErrorHandler(this)
        return loadScope.launch (Dispatchers.Main) {
            val paramsMap = commonParams(ctx)
            val deferred = api.queryCloudLayouts(paramsMap)
            // Fails the load if no response arrives within 30 seconds
            val timeoutJob = launch {
                AppLog.verbose("CloudGridLayoutRepository coroutine run monitor")
                delay(30 * 1000)
                // As a child of the load coroutine, this throw cancels it and propagates to
                // LoadErrorHandler.
                throw ApiException(124)
            }
            timeoutJob.invokeOnCompletion {
                AppLog.verbose("CloudGridLayoutRepository coroutine monitor complete isActive ${timeoutJob.isActive}, isCompleted ${timeoutJob.isCompleted}, isCancelled ${timeoutJob.isCancelled}")
            }

            // Any error, including a nonzero code thrown by parseResponse, is mapped to an
            // ApiException, so the result is always a CloudLayoutResult.
            val result = withContext(Dispatchers.IO) {
                try {
                    parseResponse(deferred.await())
                } catch (ex: Throwable) {
                    val apiException = if (ex is ApiException) {
                        ex
                    } else {
                        ApiExceptionUtils.getApiException(ex)
                    }
                    CloudLayoutResult.Failure(apiException.code, apiException)
                }
            }
            // Without this, the parent would keep waiting for the timer, which would then throw
            // and post a timeout Failure after the real result.
            timeoutJob.cancel()
            when(result) {
                is CloudLayoutResult.Success -> layouts.value = result
                is CloudLayoutResult.Failure -> layouts.value = result
                else -> {
                }
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate", "CanBeParameter", "unused")
    private class LoadErrorHandler(private val repository: CloudGridLayoutRepository): AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLog.verbose("CloudGridLayoutRepository coroutine loading ex $exception")
            val apiException = ApiExceptionUtils.getApiException(exception)
            repository.layouts.postValue(CloudLayoutResult.Failure(apiException.code, apiException))
        }
    }

}
