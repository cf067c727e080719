/*
 * Configures the app's Glide instance: the memory cache and the bitmap pool are both sized from a
 * two-screen calculation, the disk cache sits under the app cache directory, the executors forward
 * uncaught errors to Crashlytics, and requests prefer RGB_565 decoding. registerComponents routes
 * GlideUrl loads through OkHttp. Manifest parsing is off, so Glide does not look for modules
 * declared in the manifest.
 */
package com.bravonex.app.common

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.engine.executor.GlideExecutor
import com.bumptech.glide.load.model.GlideUrl
import com.bravonex.app.R
import com.bravonex.baselib.util.CrashlyticsUtils
import okhttp3.OkHttpClient
import java.io.File
import java.io.InputStream

@GlideModule
class PGGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Glide stores its request in a view tag, and a fixed id keeps it from clashing with other
        // setTag uses on the same view.
        ViewTarget.setTagId(R.id.glide_loader)

        // The byte count computed here is reused for both the memory cache and the bitmap pool
        // below.
        val calculator = MemorySizeCalculator.Builder(context).setMemoryCacheScreens(2F).build()
        // Executor failures are reported to Crashlytics
        val crashlyticsExceptionLogger = GlideExecutor.UncaughtThrowableStrategy { t ->
            CrashlyticsUtils.logException(t)
        }
        // PREFER_RGB_565 asks for 2 bytes per pixel instead of ARGB_8888's 4, roughly halving
        // bitmap memory.
        builder
            .setMemoryCache(LruResourceCache(calculator.memoryCacheSize.toLong()))
            .setBitmapPool(LruBitmapPool(calculator.memoryCacheSize.toLong()))
            .setDiskCache(
                DiskLruCacheFactory(
                    DiskLruCacheFactory.CacheDirectoryGetter {
                        // The disk cache lives in a hidden ".glide" folder under the app's cache directory,
                        // capped at 50 MB (50 × 1024 × 1024 bytes).
                        File(context.cacheDir, ".glide")
                    },
                    (50L * 1024 * 1024)
                )
            )
            .setDiskCacheExecutor(GlideExecutor.newDiskCacheExecutor(crashlyticsExceptionLogger))
            .setSourceExecutor(GlideExecutor.newSourceExecutor(crashlyticsExceptionLogger))
            .setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val okHttpClient = OkHttpClient.Builder().build()
        // Swaps Glide's built-in loader for GlideUrl to InputStream, so image downloads go through
        // this default OkHttpClient.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(okHttpClient))
    }

    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
