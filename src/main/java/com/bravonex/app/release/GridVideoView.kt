/*
 * Shows one video cell of a grid layout as a RelativeLayout that holds a single lazily created
 * ExoVideoGLSurfaceView and forwards playback, volume, selection, corner and transform calls to
 * it. The full constructor copies the cell's shape, sizes and EditImage attachment into fields
 * before initView, so the surface is built from those values. loadVideo reads file metadata,
 * configures the player and wires its callbacks to GridVideoListener. applyContent pushes later
 * layout changes to the surface. Pinch zoom requires updateStartRect at gesture start and then
 * zoomBy per scale step. Edits record their state on the attachment and set its dirty flag.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.bravonex.app.infoc.gridplus.GridSaveInfo
import com.bravonex.baselib.image.ThumbnailLoader
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.cloudlib.sns.videolist.widget.ExoVideoGLSurfaceView
import com.bravonex.cloudlib.sns.videolist.widget.GLGridSurfaceView
import de.greenrobot.event.EventBus
import jp.co.cyberagent.android.gpuimage.GlReadback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import kotlin.coroutines.CoroutineContext

class GridVideoView : RelativeLayout, CoroutineScope {
    private var listener: GridVideoListener? = null
    private var playerStarted = false
    private var useEventBus = false
    private val job = SupervisorJob()

    /**
     * Coroutines in this scope run on the main thread, immediately when already on it, and the
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + job

    fun setListener(l: GridVideoListener?) {
        listener = l
    }

    @JvmField
    var zoomScale = 0f
    val isFitting: Boolean
        get() = fit
    var fit = false
    @JvmField
    var imageIndex: Int = 0

    @JvmField
    var translateX = 0f
    @JvmField
    var translateY = 0f
    @JvmField
    var scale = 1f

    var startRect: Rect = Rect()

    var maskBitmap: Bitmap? = null
    @JvmField
    var clip: EditImage? = null
    @JvmField
    var path: GridShape? = null
    var gridWidth: Int = 0
    var gridHeight: Int = 0
    var layoutWidth: Int = 0
    var layoutHeight: Int = 0
    var onTouch: Boolean = false
    var layoutIndex: String? = null
    @JvmField
    var itemState: AttachmentInfo? = null

    /**
     * Runs on first access, which is initView during construction, so it sees only fields assigned
     * before that call; the XML constructors leave grid and layout sizes at 0.
     */
    private val bundledViewLazy = lazy {
        val retval = ExoVideoGLSurfaceView(context, gridWidth, gridHeight)
        maskBitmap?.let { retval.setMaskBitmap(it) }

        path?.let {
            // Prefers the shape's own path and builds one from the layout size only when it has
            // none.
            retval.setPath(it.path ?: GridShape.buildPath(it, 2.0f, layoutWidth.toFloat(), layoutHeight.toFloat()))
        }
        val scaleType = if (isFitting) GLGridSurfaceView.ScaleType.CENTER_CROP else GLGridSurfaceView.ScaleType.FIT_CENTER
        retval.setScaleType(scaleType, true)
        retval.setVideoGrid(true)
        retval.setChangeListeners(
            { x, y  ->
                // view size
            }) { width, height, offsetX, offsetY, degrees ->
            retval.launch(Dispatchers.Main) {
                itemState?.let {
                    it.translateX = (gridWidth - width) / 2 + offsetX
                    it.translateY = (gridHeight - height) / 2 + offsetY
                    it.zoomScale = width / it.baseWidth
                    it.rotation = degrees.toInt()
                }
            }
        }
        retval
    }

    interface GridVideoListener {
        fun onCompleted(playerPath: String?)
        fun onStarted(playerView: GridVideoView?)
        fun onError()
    }

    constructor(context: Context?, m: Bitmap?, image: EditImage, p: GridShape?,
                w: Int, h: Int, isTouch: Boolean, lw: Int, lh: Int,
                li: String?,
                imageIndex: Int) : super(context) {
        maskBitmap = m
        clip = image
        path = p
        gridWidth = w
        gridHeight = h
        onTouch = isTouch
        layoutWidth = lw
        layoutHeight = lh
        layoutIndex = li
        itemState = image.attachment
        // The content's size at zoom 1 is the cell's: the zoom is kept relative to it.
        itemState?.baseWidth = w.toFloat()
        itemState?.baseHeight = h.toFloat()
        // With no attachment, the cell starts in fit mode.
        fit = itemState?.fit ?: true
        this.imageIndex = imageIndex
        translateX = 0f
        translateY = 0f
        image.offsetX = 0f
        image.offsetY = 0f
        initView()
        // The check avoids registering twice, and useEventBus lets onAttachedToWindow re-register
        // after a detach; only this constructor sets that flag.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        useEventBus = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (useEventBus && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetachedFromWindow() {
        // Unregisters on every detach, including for views that were never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDetachedFromWindow()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    private fun initView() {
        setWillNotDraw(false)
        addView(getBundledExoVideoGLSurfaceView())
    }

    fun loadVideo() {
        clip?.attachment?.loaded = false

        val path = clip?.attachment?.path
        // A null path turns into the text "null" here, which is then looked up as a file, usually
        // leaving the metadata map empty.
        clip?.attachment?.metadata = extractVideoMetadata(path.toString())
        val player = getBundledExoVideoGLSurfaceView()

        clip?.attachment?.metadata?.let {
            it[MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO]?.let {
                // Audio counts as present only when the metadata value equals "YES", ignoring
                // case.
                player.hasAudio = "YES".compareTo(it, ignoreCase = true) == 0
            }
            it[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION]?.let {
                player.setRendererMode(it.toInt())
            }
        }
        path?.let { player.setVideoPath(it) }
        player.setLooping(false)

        player.setPlayerCallback(object : ExoVideoGLSurfaceView.PlayerCallback {
            override fun onVideoSizeChanged(width: Int, height: Int) { }
            override fun onBufferingUpdate(percent: Int) { }
            override fun onPrepared() { listener?.onStarted(this@GridVideoView) }
            // Marks the attachment as loaded only once playback completes, since the flag was
            // cleared at the top of loadVideo.
            override fun onCompletion() { clip?.attachment?.loaded = true; listener?.onCompleted(path) }
            // Before returning true, applies the saved mute state, copies the player's audio flag
            // to the attachment and records that the player started.
            override fun shouldRetry(): Boolean {
                toggleVolume()
                clip?.attachment?.hasAudio = getBundledExoVideoGLSurfaceView().hasAudio
                playerStarted = true
                return true
            }
            // Notifies the listener and returns false.
            override fun onError(e: Exception): Boolean { listener?.onError(); return false }
        })
    }

    fun pausePlayer() {
        try {
            getBundledExoVideoGLSurfaceView().pause()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startPlayer() {
        try {
            getBundledExoVideoGLSurfaceView().startPlayback()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopPlayer() {
        try {
            getBundledExoVideoGLSurfaceView().stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun releasePlayer() {
        try {
            getBundledExoVideoGLSurfaceView().release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setLooping(looping: Boolean) {
        getBundledExoVideoGLSurfaceView().setLooping(looping)
    }

    fun updateLayout(p: GridShape?, w: Int, h: Int, aw: Int, ah: Int, imageIndex: Int) {
        path = p
        gridWidth = w
        gridHeight = h
        layoutWidth = aw
        layoutHeight = ah
        this.imageIndex = imageIndex
    }

    fun translateTo(x: Float, y: Float) {
        getBundledExoVideoGLSurfaceView().translate(x, y)
        GridSaveInfo.flagSaveD = true
        itemState?.dirty = true
    }

    /**
     * Both refresh helpers pass resize mode 2, which sends true as the resizeSurface flag.
     */
    fun refreshContent(stretch: Boolean) {
        applyContent(null, stretch, 2)
    }

    fun refreshContentWithSnapshot(snapshot: Bitmap?, stretch: Boolean) {
        applyContent(snapshot, stretch, 2)
    }

    fun applyContent(snapshot: Bitmap?, stretch: Boolean, resizeMode: Int) {
        val exoVideoGLSurfaceView = getBundledExoVideoGLSurfaceView()
        path?.let { path ->
            val p = GridShape.buildPath(path, 2.0f, layoutWidth.toFloat(), layoutHeight.toFloat())
            exoVideoGLSurfaceView.setPath(p)
        }
        itemState?.let {
            exoVideoGLSurfaceView.updateContentSize(it.baseWidth.toInt(), it.baseHeight.toInt())
        }
        // A recycled bitmap is skipped, and an equal one is not set again.
        snapshot?.takeIf { !it.isRecycled }?.let {
            if (!ThumbnailLoader.isEqualToBitmap(it, exoVideoGLSurfaceView.getContentSnapshot())) {
                exoVideoGLSurfaceView.setContentSnapshot(it)
            }
        }

        val scaleType = if (isFitting) GLGridSurfaceView.ScaleType.CENTER_CROP else GLGridSurfaceView.ScaleType.FIT_CENTER
        exoVideoGLSurfaceView.updateCornerRadius(ImageContainer.getInstance().corner_radious)
        // Any resize mode other than 2 passes false to resizeSurface.
        exoVideoGLSurfaceView.resizeSurface(gridWidth, gridHeight, resizeMode == 2)
        exoVideoGLSurfaceView.setScaleType(scaleType, stretch)
        // Sizes the surface's layout params to the cell so the view matches the new grid size.
        val params = exoVideoGLSurfaceView.layoutParams
        params.width = gridWidth
        params.height = gridHeight
        exoVideoGLSurfaceView.layoutParams = params
        // A stretch refresh clears the attachment's dirty flag.
        if (stretch) {
            itemState?.dirty = false
        }
    }

    override fun isSelected(): Boolean {
        // Selection is stored in the GL view rather than in the View's own selected state.
        return getBundledExoVideoGLSurfaceView().isViewSelected
    }

    override fun setSelected(isSelected: Boolean) {
        val view = getBundledExoVideoGLSurfaceView()
        view.isViewSelected = isSelected
        // Asks for a new render so the new selection state shows.
        view.requestRender()
    }

    fun setFitMode(fitMode: Boolean) {
        // Resets every transform on the image and stores the fit flag in three places: this view,
        // the EditImage and its attachment. Nothing changes when there is no clip.
        clip?.let {
            it.scale = 1.0f
            it.offsetX = 0.0f
            it.offsetY = 0.0f
            it.degrees = 0
            it.zoomStatus = 0
            it.mirror = 1
            it.vmirror = 1
            fit = fitMode
            it.isFit = fit
            it.attachment?.fit = fit
        }
    }

    fun seekTo(timeMs: Int) {
        getBundledExoVideoGLSurfaceView().seekTo(timeMs)
    }

    fun setZoom(scale: Float) {
        getBundledExoVideoGLSurfaceView().setBaseScale(scale)
        itemState?.dirty = true
    }

    fun rotateBy(degrees: Int) {
        clip?.attachment?.let {
            setZoom(((it.rotation + degrees) % 360).toFloat())
        }
        GridSaveInfo.flagSaveD = true
    }

    fun getCurrentDegrees(): Int {
        return clip?.attachment?.rotation ?: 0
    }

    /**
     * The detector factor is applied to the rectangle saved by updateStartRect, not to the
     * previous step, so each call gives the total zoom of the gesture. Each side moves by half of
     * |factor − 1| times the start width. For example, start width 400 and factor 1.2 give width
     * 480, and with baseWidth 400 the scale is 1.2.
     */
    fun zoomBy(detector: Float) {

        val left: Int
        val right: Int
        val saveWidth = startRect.right - startRect.left
        val saveHeight = startRect.bottom - startRect.top
        val t = Math.abs(detector - 1f)
        if (detector < 1f) {
            left = startRect.left + (t*saveWidth/2).toInt()
            right = startRect.right - (t*saveWidth/2).toInt()
        } else {
            left = startRect.left - (t*saveWidth/2).toInt()
            right = startRect.right + (t*saveWidth/2).toInt()
        }
        clip?.attachment?.let {
            val newScale = (right - left).toFloat() / it.baseWidth
            // Scales outside 0.1 to 10 are dropped with no change. An empty startRect, meaning
            // updateStartRect was not called, gives width 0 and is dropped here.
            if (newScale < 0.1f || newScale > 10.0f) {
                return
            }
            getBundledExoVideoGLSurfaceView().setBaseScale(newScale)
            it.dirty = true
            GridSaveInfo.flagSaveD = true
        }
    }

    fun updateStartRect() {

        val view = getBundledExoVideoGLSurfaceView()
        // Centres the current video size in the cell and adds the pan offset. For example,
        // gridWidth 400, a 300-wide video and offsetX 10 give left 60 and right 360.
        startRect.left = (view.offsetX + (gridWidth - view.actualVideoWidth) / 2).toInt()
        startRect.top = (view.offsetY + (gridHeight - view.actualVideoHeight) / 2).toInt()
        startRect.right = startRect.left + view.actualVideoWidth.toInt()
        startRect.bottom = startRect.top + view.actualVideoHeight.toInt()

        AppLog.verbose("saveVideo onScaleBegin, startRect.left = ${startRect.left}, " +
                "startRect.top = ${startRect.top}, startRect.right = ${startRect.right}, " +
                "startRect.bottom = ${startRect.bottom}")
    }

    /**
     * Returns an empty map for a missing file. On an exception it keeps the keys read so far, and
     * the retriever is released in all cases.
     */
    private fun extractVideoMetadata(path: String): MutableMap<Int, String> {
        val f = File(path)
        val retval: MutableMap<Int, String> = mutableMapOf()
        if (f.exists()) {
            val mdr = MediaMetadataRetriever()
            try {
                mdr.setDataSource(f.absolutePath)
                // Probes every key from 0 to 40 and stores only those that have a value.
                for (key in (0..40)) {
                    mdr.extractMetadata(key)?.let {
                        retval.put(key, mdr.extractMetadata(key)!!)
                    }
                }
            } catch (e: Exception) {
                CrashlyticsUtils.logException(e)
            } finally {
                mdr.release()
            }
        }
        return retval
    }

    override fun invalidate() {
        // Invalidates the GL child first, so both the surface and this layout are redrawn.
        getBundledExoVideoGLSurfaceView().invalidate()
        super.invalidate()
    }

    // EventBus callback for corner radius changes
    fun onEvent(event: ImageContainer.CornerRadiusEvent?) {
        event?.let { getBundledExoVideoGLSurfaceView().updateCornerRadius(it.cornerRadius) }
        // Redraws even when the event is null.
        invalidate()
    }

    // applies the saved mute state to the player
    fun toggleVolume() {
        try {
            // Reads the saved muted flag rather than flipping it, and records volume 0 or 1 to
            // match.
            if (isMuted()) {
                getBundledExoVideoGLSurfaceView().mute()
                itemState?.volume = 0f
            } else {
                getBundledExoVideoGLSurfaceView().unmute()
                itemState?.volume = 1f
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isMuted(): Boolean {
        // With no attachment, the cell counts as muted.
        return itemState?.muted ?: true
    }

    /**
     * Unlike toggleVolume, this also stores the muted flag, so later toggleVolume calls reproduce
     * the choice.
     */
    fun setVolume(enabled: Boolean) {
        if (!enabled) {
            getBundledExoVideoGLSurfaceView().mute()
            itemState?.volume = 0f
            itemState?.muted = true
        } else {
            getBundledExoVideoGLSurfaceView().unmute()
            itemState?.volume = 1f
            itemState?.muted = false
        }
    }

    fun loadDrawingCache(callback: DrawingCacheCallback?) {
        val view = getBundledExoVideoGLSurfaceView()
        // The read runs on the view's render thread, where its GL context is current, so the
        // callback is invoked on that thread. Any exception leaves the bitmap null, and the
        // callback is still called.
        view.queueEvent {
            callback?.let {
                var result: Bitmap? = null
                try {
                    // Binds the output framebuffer first, so the pixels are read from it over the
                    // full view size.
                    view.bindOutputFramebuffer()
                    result = GlReadback.loadGLSurfaceContentToBitmap(0, 0, view.width, view.height)
                } catch (ex: Exception) {
                }
                it.onDrawingCacheLoaded(result)
            }
        }
    }

    interface DrawingCacheCallback {
        fun onDrawingCacheLoaded(bitmap: Bitmap?)
    }

    fun setDashEffectEnabled(isEnable: Boolean) {
        getBundledExoVideoGLSurfaceView().setDashEffectEnabled(isEnable)
    }

    /**
     * Every player call goes through this accessor, and the first call creates the surface.
     */
    private fun getBundledExoVideoGLSurfaceView() = bundledViewLazy.value
}
