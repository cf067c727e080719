/*
 * Picks the backend base URL: a fixed local server when USE_LOCAL_SERVER is set, otherwise the
 * staging URL in test builds and the CDN URL elsewhere.
 */
@file:JvmName("ServerUrls")

package com.bravonex.baselib.support

import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.common.AppVersion

private val USE_LOCAL_SERVER = false

fun getBaseUrl(): String {
    if (USE_LOCAL_SERVER) return "http://10.33.130.54:8005/"
    return if(AppVersion.isTestEnv()) {
        AppConfig.stageApiUrl
    } else {
        AppConfig.cdnApiUrl
    }
}

/**
 * The api, cdn, web, social and pay URLs all resolve to getBaseUrl().
 */
val apiBaseUrl: String
    get() {
        if (USE_LOCAL_SERVER) return "http://10.33.130.54:8005/"
        return getBaseUrl()
    }

val cdnBaseUrl: String
    get() {
        if (USE_LOCAL_SERVER) return "http://10.33.130.54:8005/"
        return getBaseUrl()
    }

val webBaseUrl: String
    get() {
        if (USE_LOCAL_SERVER) return "http://10.33.130.54:8005/"
        return getBaseUrl()
    }

val socialBaseUrl: String
    get() {
        if (USE_LOCAL_SERVER) return "http://10.33.130.54:8005/"
        return getBaseUrl()
    }

val payBaseUrl: String
    get() {
        if (USE_LOCAL_SERVER) return "http://10.33.130.54:8005/"
        return getBaseUrl()
    }

/**
 * Starts with "&" so it extends a URL that already has a query string; it is empty outside test.
 */
val testSuffix: String
    get() = if (AppVersion.isTestEnv()) "&test=1" else ""
