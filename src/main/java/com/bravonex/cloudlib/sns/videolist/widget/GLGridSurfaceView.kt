/*
 * Shows a bitmap snapshot or a stream of video frames through a ShapeCropRenderer, clipped by a
 * mask bitmap, a path or a corner radius, with an optional solid or dashed border. Public setters
 * save their state on the view, queue the matching renderer change on the GL thread with
 * queueEvent, then call requestRender, because the view only draws when marked dirty. After most
 * geometry changes, the transformation listener gets the renderer's display size, whole-number
 * offsets and rotation, read after the change. Subclasses react to renderer view-size changes and
 * receive the SurfaceTexture once the renderer's surface is ready.
 */
package com.bravonex.cloudlib.sns.videolist.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import com.bravonex.baselib.image.ThumbnailLoader
import com.bravonex.baselib.common.AppVersion

abstract class GLGridSurfaceView : GLSurfaceView {
    companion object {
        /**
         * Read once when the companion is first used; it only gates the log line in
         * surfaceDestroyed.
         */
        private val DEBUG = AppVersion.isDebug()
    }

    /**
     * 快照
     */
    private var contentSnapshot: Bitmap? = null

    /**
     * Set only when setContentSnapshot accepts a new bitmap, so it keeps the last accepted size
     * even after releaseSnapshot clears the bitmap.
     */
    var snapshotWidth: Int = 0
        private set

    var snapshotHeight: Int = 0
        private set

    private var sizeChangeListener: ((Int, Int) -> Unit)? = null

    /**
     * Receives display width, display height, offsetX, offsetY and rotation. Inside queueEvent
     * blocks it is called on the GL thread, not the UI thread.
     */
    private var transformationListener: ((Float, Float, Int, Int, Float) -> Unit)? =
        null

    /**
     * 是否被选中
     */
    var isViewSelected = false

    /**
     * 是否展示虚线
     */
    protected var showDashEffect = false

    /**
     * Handed to the renderer through getPath on each draw; setPath requests no render, so a new
     * path shows on the next frame.
     */
    private var path: Path? = null

    protected var shapeCornerRadius = 0F

    private var scaleType = ScaleType.FIT_CENTER

    /**
     * Replaced whole, inside queueEvent, while updateContentSize compares against it on the
     * caller's thread before queueing.
     */
    protected var contentSize = ContentSize(0, 0)

    /**
     * Created on first access, which is setRenderer in initGl during construction. The callback
     * reads this view's fields live on every call, so later setter changes reach the renderer
     * without registering again.
     */
    protected val glRenderer: ShapeCropRenderer by lazy {
        ShapeCropRenderer(context, scaleType,
            object : ShapeCropRenderer.RendererCallback {
                override fun getBitmap(): Bitmap? {
                    return contentSnapshot
                }

                // Reports the current transform to the listener first, then lets the subclass
                // respond to the new size.
                override fun onViewSizeChanged(viewWidth: Int, viewHeight: Int) {
                    transformationListener?.invoke(
                        actualContentWidth, actualContentHeight,
                        offsetX.toInt(), offsetY.toInt(), rotationDegree
                    )
                    onContentSizeChanged(viewWidth, viewHeight)
                }

                override fun isSolidBorderEnabled(): Boolean {
                    return isViewSelected
                }

                override fun getPath(): Path? {
                    return this@GLGridSurfaceView.path
                }

                override fun isDashBorderEnabled(): Boolean {
                    return showDashEffect
                }

                override fun getCornerRadius(): Float {
                    return this@GLGridSurfaceView.shapeCornerRadius
                }

                // Every new frame switches the renderer to the video texture and requests a
                // render; without that call, RENDERMODE_WHEN_DIRTY would never draw the frame.
                override fun onSurfaceReady() {
                    glRenderer.getSurfaceTexture()?.let {
                        it.setOnFrameAvailableListener {
                            glRenderer.setUseVideoTexture(true)
                            requestRender()
                        }
                        onSurfaceTextureReady(it)
                    }
                }
            })
    }

    val contentWidth: Int
        get() = contentSize.width

    val contentHeight: Int
        get() = contentSize.height

    /**
     * These getters read renderer state directly, so a call from the UI thread sees whatever the
     * GL thread last wrote.
     */
    val offsetX: Float
        get() = glRenderer.getOffsetX()
    val offsetY: Float
        get() = glRenderer.getOffsetY()

    val actualContentWidth: Float
        get() = glRenderer.displayWidth

    val actualContentHeight: Float
        get() = glRenderer.displayHeight

    val rotationDegree: Float
        get() = glRenderer.getRotationAngle()

    val baseScale: Float
        get() = glRenderer.getScaleFactor()

    /**
     * Fixes the surface buffer at width×height whatever the layout size is. For example, a
     * 1080×1920 buffer in a 540×960 view is scaled down when shown.
     */
    constructor(context: Context, width: Int, height: Int) : super(context) {
        holder.setFixedSize(width, height)
        initGl()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initGl()
    }

    /**
     * GLSurfaceView requires the EGL version and config chooser before setRenderer, and the render
     * mode after it. The RGBA8888 config with a 16-bit depth buffer and the TRANSLUCENT format let
     * areas outside the shape stay transparent.
     */
    private fun initGl() {
        setEGLContextClientVersion(2)
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        preserveEGLContextOnPause = true
        setRenderer(glRenderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    /**
     * Marks the renderer released, then recycles and clears the bitmap; the last requestRender
     * draws while getBitmap returns null.
     */
    private fun releaseSnapshot() {
        glRenderer.markReleased()
        contentSnapshot?.recycle()
        contentSnapshot = null
        requestRender()
    }

    /**
     * With needResize false, only the renderer's content size changes and the buffer keeps its
     * current size.
     */
    fun resizeSurface(width: Int, height: Int, needResize: Boolean) {
        if (needResize) {
            holder.setFixedSize(width, height)
        }
        queueEvent {
            glRenderer.setContentSize(width, height)
            transformationListener?.invoke(
                actualContentWidth, actualContentHeight,
                offsetX.toInt(), offsetY.toInt(), rotationDegree
            )
        }
        requestRender()
    }

    /**
     * 更新预览尺寸大小
     */
    fun updateContentSize(width: Int, height: Int) {
        // Same-size calls do nothing. For example, a second updateContentSize(720, 1280) queues no
        // event and requests no redraw.
        if (contentSize.width != width || contentSize.height != height) {
            queueEvent {
                contentSize = ContentSize(width, height)
                glRenderer.setViewSize(contentSize.width, contentSize.height)
                transformationListener?.invoke(
                    actualContentWidth, actualContentHeight,
                    offsetX.toInt(), offsetY.toInt(), rotationDegree
                )
            }
            requestRender()
        }
    }

    abstract fun onContentSizeChanged(viewWidth: Int, viewHeight: Int)

    abstract fun onSurfaceTextureReady(surfaceTexture: SurfaceTexture)

    fun getContentSnapshot(): Bitmap? {
        return contentSnapshot
    }

    /**
     * 设置快照
     */
    fun setContentSnapshot(bitmap: Bitmap?) {
        // A null bitmap, or one ThumbnailLoader.isSame treats as the current snapshot, is ignored.
        // An accepted bitmap requests no render and does not recycle the one it replaces.
        bitmap
            ?.takeIf { !ThumbnailLoader.isSame(it, contentSnapshot) }
            ?.let {
                snapshotWidth = it.width
                snapshotHeight = it.height
                contentSnapshot = it
            }
    }

    /**
     * @param _sizeChangeListener view's layout size
     * @param _transformationListener translate, scale, and rotate
     */
    fun setChangeListeners(
        _sizeChangeListener: (Int, Int) -> Unit,
        _transformationListener: (Float, Float, Int, Int, Float) -> Unit
    ) {
        // Each call overwrites both listeners at once.
        this.sizeChangeListener = _sizeChangeListener
        this.transformationListener = _transformationListener
    }

    /**
     * The renderer's content size is updated here and the size change listener is called.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The listener sees the new size at once on the UI thread, while the renderer's update
        // waits in the GL queue.
        sizeChangeListener?.invoke(w, h)
        queueEvent {
            glRenderer.setContentSize(w, h)
        }
        requestRender()
    }

    /**
     * 平移
     */
    open fun translate(offsetX: Float, offsetY: Float, reverse: Boolean = false) {
        // The parameters shadow the properties, so this.offsetX and this.offsetY report the
        // renderer's offsets after setOffset, not the arguments passed in.
        queueEvent {
            glRenderer.setOffset(offsetX, offsetY, reverse)
            transformationListener?.invoke(
                actualContentWidth, actualContentHeight,
                this.offsetX.toInt(), this.offsetY.toInt(), rotationDegree
            )
        }
        requestRender()
    }

    /**
     * 缩放
     */
    open fun setBaseScale(scaleFactor: Float) {
        queueEvent {
            glRenderer.setRotationAngle(scaleFactor)
            transformationListener?.invoke(
                actualContentWidth, actualContentHeight, offsetX.toInt(),
                offsetY.toInt(), rotationDegree
            )
        }
        requestRender()
    }

    /**
     * 旋转角度
     */
    open fun setRotationDegree(rotationDegree: Float) {
        queueEvent {
            // Passes rotationDegree to setRotationAngle.
            glRenderer.setRotationAngle(rotationDegree)
            // this.rotationDegree is the renderer's angle read after the update, not the
            // parameter.
            transformationListener?.invoke(
                actualContentWidth, actualContentHeight,
                offsetX.toInt(), offsetY.toInt(), this.rotationDegree
            )
        }
        requestRender()
    }

    fun setTransform(
        rotationDegree: Float, offsetX: Float, offsetY: Float, baseScaleX: Float,
        baseScaleY: Float
    ) {
        // Same as applyTransform with both xMirror and yMirror turned off.
        applyTransform(
            rotationDegree, offsetX, offsetY, baseScaleX, baseScaleY, xMirror = false, yMirror = false
        )
    }

    fun applyTransform(
        rotationDegree: Float,
        offsetX: Float,
        offsetY: Float,
        baseScaleX: Float,
        baseScaleY: Float,
        xMirror: Boolean,
        yMirror: Boolean
    ) {
        queueEvent {
            glRenderer.setOffsetAndScale(
                offsetX, offsetY, true, rotationDegree, baseScaleX,
                xMirror, yMirror
            )
            // Values are read back from the renderer after setOffsetAndScale, so the listener sees
            // what the renderer stored.
            transformationListener?.invoke(
                actualContentWidth, actualContentHeight,
                this.offsetX.toInt(), this.offsetY.toInt(), this.rotationDegree
            )
        }
        requestRender()
    }

    fun setScaleType(targetScaleType: ScaleType, triggerAnim: Boolean) {
        setScaleTypeWithCallback(targetScaleType, triggerAnim, null)
    }

    fun setScaleTypeWithCallback(
        targetScaleType: ScaleType, triggerAnim: Boolean,
        callback: ((Float) -> Unit)?
    ) {
        // The queued block reads this.scaleType when it runs, so if two calls are queued before
        // either runs, both apply the later type. The callback may be null, as it is from
        // setScaleType.
        this.scaleType = targetScaleType
        queueEvent {
            glRenderer.setScaleType(this.scaleType, triggerAnim, callback)
        }
        requestRender()
    }

    open fun getMaskBitmap(): Bitmap? {
        return glRenderer.getSourceBitmap()
    }

    /**
     * 设置形状
     */
    fun setMaskBitmap(bitmap: Bitmap?) {
        // Runs on the caller's thread, not through queueEvent, and requests no render.
        glRenderer.setSourceBitmap(bitmap)
    }

    fun setPath(path: Path) {
        this.path = path
    }

    /**
     * 设置圆角
     */
    fun updateCornerRadius(cornerRadius: Float) {
        // Saved for the callback's getCornerRadius and also pushed straight to the renderer.
        this.shapeCornerRadius = cornerRadius
        glRenderer.setCornerRadius(cornerRadius)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        if (DEBUG)
            Log.i("GLGridSurfaceView", "surfaceDestroyed")
        super.surfaceDestroyed(holder)
    }

    /**
     * Also asks the GL thread to draw, so a normal View invalidation redraws the GL content in
     * dirty mode.
     */
    override fun invalidate() {
        requestRender()
        super.invalidate()
    }

    override fun onDetachedFromWindow() {
        // Released before super, so its render request is made while the view is still attached.
        releaseSnapshot()
        super.onDetachedFromWindow()
    }

    fun bindOutputFramebuffer() {
        // Called on the caller's thread, not queued to the GL thread.
        glRenderer.bindOutputFramebuffer()
    }

    /**
     * Passed to the renderer, which decides how each value lays out content; the view starts with
     * FIT_CENTER.
     */
    enum class ScaleType {
        /**
         * 填充，缩放图像(保持图像的长宽比例不变)，使得图像充满ImageView，剪裁掉超出的部分
         */
        CENTER_CROP,

        /**
         * 居中，图像不进行缩放
         */
        CENTER,

        /**
         * 填充，拉伸图像，使得图像充满ImageView
         */
        FIT_XY,

        /**
         * 缩放图像(保持图像的长宽比例不变)，使得图像全部显示在ImageView的内部
         */
        FIT_CENTER,

        NONE,

        /**
         * 底部，图像不进行缩放，
         */
        CENTER_BOTTOM
    }

    /**
     * Immutable, so a reader always gets a width and height from the same update.
     */
    protected class ContentSize(val width: Int, val height: Int)
}
