/*
 * Animates a GIF sticker by painting the current frame of a GifDrawable into the item's own
 * bitmap, again and again on the main thread, so the inherited sticker drawing shows the motion.
 * loadGif sets the drawable and its path. replaceBitmap, also reached through loadFromSource,
 * builds a bitmap of the right size and then calls restartAnimation to launch the frame loop. The
 * frame loop, the lifecycle callbacks and release all share animationJob: resume starts a fresh
 * loop, while pause, destroy and release cancel it. Copies and drafts reuse the StickerStaticItem
 * and StickerItem state handling.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import com.bravonex.app.common.AppConfig
import com.bravonex.app.release.repo.LayoutCountHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.droidsonroids.gif.GifDrawable
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope through its own MainScope, so the launch in startAnimation runs on the
 * main thread and the job belongs to this item.
 */
class StickerGifItem(context: Context) : StickerItem(context), LifecycleObserver,
    CoroutineScope {

    companion object {
        /**
         * True only when qualityLevel is 0 or 5; every other value gives false.
         */
        fun isHighQuality() = AppConfig.qualityLevel == 0 || AppConfig.qualityLevel == 5
    }

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    private val coroutineScope = MainScope()

    private val defaultValue = -1

    /**
     * Null until loadGif runs; every use goes through ?., so an item without a drawable still
     * loops and simply paints nothing.
     */
    private var gifDrawable: GifDrawable? = null
    /**
     * Returns an empty string until loadGif or copyGif sets the path.
     */
    fun getFilePath() = gifPath
    private var gifPath: String = ""

    private var duration: Long = 0

    override fun duplicate(context: Context): BaseItem {
        return copyGif(context)
    }

    override fun createCopy(context: Context): StickerStaticItem {
        return copyGif(context)
    }

    override fun draftFromJson(json: JsonObject) = parseFromJson(json)


    override fun copyItem(context: Context): StickerItem {
        return copyGif(context)
    }

    /**
     * Returns the drawable's total duration in milliseconds. Without a drawable it returns the
     * fixed 3000, which happens before loadGif and on any item made by copyGif.
     */
    fun getDuration(): Long {
        if (gifDrawable != null) {
            return (gifDrawable as GifDrawable).duration.toLong()
        }
        return 3000L
    }

    private var animationJob: Job? = null

    /**
     * GifDrawable(file) opens the file and throws IOException when it cannot. In that case gifPath
     * keeps its old value. Nothing is animated until replaceBitmap, loadFromSource or
     * restartAnimation runs.
     */
    fun loadGif(file: File) {
        gifDrawable = GifDrawable(file)
        gifPath = file.absolutePath
    }

    /**
     * Stops and restarts the drawable, then replaces any running frame loop with a new job.
     */
    fun restartAnimation() {
        gifDrawable?.stop()
        gifDrawable?.start()
        startAnimation()
    }

    /**
     * Sizes the bitmap the same way StickerItem.replaceBitmap does, with one extra source:
     * styleType 6 gives a blank ALPHA_8 bitmap at the init size, which the frame loop then paints
     * into.
     */
    private fun updateBitmap(bitmap2 : Bitmap?) : Boolean {
        prepareForLoad()
        if (upscaled) {
            anchorRatio = 0.7f
        }
        var upscaleTargetEdge = getLayoutWidth() * anchorRatio
        if (getLayoutWidth() > getLayoutHeight()) {
            upscaleTargetEdge = getLayoutHeight() * anchorRatio
        }
        val rawBitmap: Bitmap = if (bitmap2 != null && !bitmap2.isRecycled) {
            bitmap2.copy(bitmap2.config, false)
        } else {
            when (styleType) {
                0 -> BitmapPool.getInstance().loadAssetBitmap(
                    getContext(),
                    imgId,
                    upscaleTargetEdge
                )
                2 -> BitmapPool.getInstance().loadFileBitmap(
                    filePath,
                    upscaleTargetEdge
                )
                3 -> BitmapPool.getInstance()
                    .loadFileBitmap(tag, upscaleTargetEdge)
                5 -> decodeSampled(
                    tag,
                    upscaleTargetEdge.toInt(),
                    upscaleTargetEdge.toInt()
                )
                6 -> Bitmap.createBitmap(
                    getInitWidth(),
                    getInitHeight(),
                    Bitmap.Config.ALPHA_8
                )
                else -> return false
            }
        } ?: return false
        val scaleRatio = run {
            var sourceEdge = rawBitmap.width.toFloat()
            if (sourceEdge < rawBitmap.height) sourceEdge = rawBitmap.height.toFloat()
            upscaleTargetEdge / sourceEdge
        }
        bitmap = BitmapPool.getInstance().scaleBitmap(
            rawBitmap,
            scaleRatio
        )

        // If scaleBitmap gives null, this returns false and bitmap stays null.
        bitmap = bitmap ?: return false
        setPaddedSize(bitmap!!.width, bitmap!!.height)
        initMeshPoints()
        val wipeoutEditor = wipeout
        if (wipeoutEditor != null) {
            wipeoutEditor.setBitmap(bitmap!!)
            wipeoutEditor.refresh()
        }
        return true
    }

    /**
     * The copy gets the path and a duration but no drawable, so it does not animate until loadGif
     * is called on it.
     */
    fun copyGif(context: Context): StickerGifItem {
        val item = StickerGifItem(context)
        StickerStaticItem.copyState(this, item)
        item.gifPath = gifPath
        item.duration = getDuration()
        return item
    }

    override fun loadFromSource(): Boolean {
        return replaceBitmap(null)
    }

    /**
     * Returns true whatever updateBitmap reports, and restarts the animation in every case. While
     * bitmap is null, the loop runs without painting.
     */
    override fun replaceBitmap(bitmap2: Bitmap?): Boolean {
        updateBitmap(bitmap2)
        restartAnimation()
        return true
    }

    /**
     * Cancels the previous job first, so only one loop paints into bitmap at a time. Each pass
     * clears the bitmap, pauses the drawable, draws it stretched to the bitmap's size and resumes
     * it. It then posts 0 to countLiveData so observers get notified, and waits for the current
     * frame's duration. Cancelling the job throws a CancellationException at delay, which the
     * catch below also takes.
     */
    private fun startAnimation() {
        animationJob?.cancel()
        animationJob = launch {
            try {
                for (i in 0 until Int.MAX_VALUE) {
                    if (bitmap != null && !bitmap!!.isRecycled) {
                        bitmap!!.eraseColor(Color.TRANSPARENT)
                        val canvas = Canvas(bitmap!!)
                        gifDrawable?.pause()
                        gifDrawable?.setBounds(0, 0, bitmap!!.width, bitmap!!.height)
                        gifDrawable?.draw(canvas)
                        gifDrawable?.start()
                    }
                    LayoutCountHolder.countLiveData.postValue(0)
                    val current = gifDrawable?.currentFrameIndex ?: 0
                    // falls back to 100 ms per frame without a drawable
                    var delayTime = gifDrawable?.getFrameDuration(current)?.toLong() ?: 100L
                    delay(
                        delayTime
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Draws the frame bitmap directly with anti-aliasing and applies no mask.
     */
    override fun drawMaskedBitmap(canvas: Canvas, bitmap2: Bitmap, matrix: Matrix, paint: Paint) {
        paint.isAntiAlias = true;
        canvas.save()
        canvas.drawBitmap(bitmap2, matrix, paint)
        canvas.restore()
    }

    /**
     * Unlike StickerItem, this ignores wipeout and always draws the given bitmap with the given
     * matrix and paint.
     */
    override fun drawWithAlphaMask(canvas: Canvas, bitmap2: Bitmap, matrix: Matrix, paint: Paint) {
        paint.isAntiAlias = true;
        canvas.save()
        canvas.drawBitmap(bitmap2, matrix, paint)
        canvas.restore()
    }

    /**
     * Builds a bitmap larger by strokeWidth on each side and draws the GIF stretched over all of
     * it. For example, a 200x150 bitmap with strokeWidth 10 becomes 220x170. If createBitmap gives
     * null, the old bitmap is kept.
     */
    override fun padBitmap() {
        val bitmap2 = bitmap ?: return
        if (bitmap2 != null && !bitmap2.isRecycled) {
            val b = BitmapPool.getInstance().createBitmap(
                (bitmap2.width + strokeWidth * 2).toInt(),
                (bitmap2.height + strokeWidth * 2).toInt(), Bitmap.Config.ARGB_8888
            );

            if (b != null) {
                val c = Canvas(b);
                c.setDrawFilter(
                    PaintFlagsDrawFilter(
                        0,
                        Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
                    )
                );
                var paint = Paint()
                paint.isAntiAlias = true;
                paint.setColor(Color.TRANSPARENT);
                gifDrawable?.setBounds(0, 0, b.width, b.height)

                gifDrawable?.draw(c)
                // The old bitmap is recycled, so nothing may draw it after this point.
                bitmap2.recycle();
                bitmap = b;
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
    }

    /**
     * Resume restarts both the drawable and the loop; pause stops both.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        gifDrawable?.start()
        startAnimation()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        gifDrawable?.stop()
        animationJob?.cancel()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {

    }

    /**
     * Only cancels the loop; the drawable is not stopped here.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        animationJob?.cancel()
    }

    /**
     * The item's MainScope itself is not cancelled, so restartAnimation can launch a new loop
     * later.
     */
    override fun release() {
        gifDrawable?.stop()
        animationJob?.cancel()
    }

    /**
     * Writes exactly StickerItem's draft fields; gifPath and duration are not among them.
     */
    override fun toDraftJson(out: JsonWriter) {
        super.toDraftJson(out)
    }

    override fun parseFromJson(obj: JsonObject): StickerItem {
        return super.parseFromJson(obj)
    }
}
