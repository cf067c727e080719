package com.bravonex.app.common

import android.content.Context
import android.os.Environment
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.c.AppGlideModule
import com.bumptech.glide.e.RequestOptions
import com.bumptech.glide.e.a.ViewTarget
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.b.a.LruBitmapPool
import com.bumptech.glide.load.b.b.DiskLruCacheFactory
import com.bumptech.glide.load.b.b.LruResourceCache
import com.bumptech.glide.load.b.b.MemorySizeCalculator
import com.bumptech.glide.load.b.c.GlideExecutor
import com.bumptech.glide.load.c.GlideUrl
import com.bravonex.app.R
import com.bravonex.baselib.util.CrashlyticsUtils
import okhttp3.OkHttpClient
import java.io.File
import java.io.InputStream

@GlideModule
class PGGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Glide keeps its request on this view tag id, so other code can keep using the view's
        // default tag.
        ViewTarget.setTagId(R.id.glide_loader)

        // Both the memory cache and the bitmap pool are sized from this one calculator value.
        val calculator = MemorySizeCalculator.Builder(context).a(2F).build()
        // Executor failures are reported to Crashlytics
        val crashlyticsExceptionLogger = GlideExecutor.UncaughtThrowableStrategy { t ->
            CrashlyticsUtils.logException(t)
        }
        builder
            .setMemoryCache(LruResourceCache(calculator.a().toLong()))
            .setBitmapPool(LruBitmapPool(calculator.a().toLong()))
            .setDiskCache(
                DiskLruCacheFactory(
                    DiskLruCacheFactory.CacheDirectoryGetter {
                        // The disk cache lives in a hidden ".glide" folder under external storage,
                        // capped at 50 MB (50 × 1024 × 1024 bytes).
                        File(Environment.getExternalStorageDirectory(), ".glide")
                    },
                    (50L * 1024 * 1024)
                )
            )
            .b(GlideExecutor.a(crashlyticsExceptionLogger))
            .a(GlideExecutor.b(crashlyticsExceptionLogger))
            .setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val okHttpClient = OkHttpClient.Builder().build()
        // Sends GlideUrl loads through OkHttp instead of Glide's default HTTP stack.
        registry.c(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(okHttpClient))
    }

    /**
     * Manifest parsing is off, so only modules registered in code take effect.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
