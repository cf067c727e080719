/*
 * Draws an image or video frame into a GL surface, moved by pan, rotation, scale and mirror state,
 * then masks it to a shape and lays a border over it. Each frame draws the content with an
 * orthographic MVP matrix into an offscreen framebuffer. A shape crop filter (when a source bitmap
 * exists) or a path crop filter then copies that texture into a second framebuffer, and the result
 * is drawn to the screen. GL work requested by setViewSize and setCornerRadius is queued in
 * pendingTasks and runs on the render thread at the start of the next frame. Nothing is visible
 * until setContentSize gets a nonzero size, because the projection matrix stays all zeros until
 * then.
 */
package com.bravonex.cloudlib.sns.videolist.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ComposePathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.bravonex.baselib.util.AppLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.LinkedList
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import jp.co.cyberagent.android.gpuimage.GPUImageOutlineFilter
import jp.co.cyberagent.android.gpuimage.GPUImagePathCropFilter
import jp.co.cyberagent.android.gpuimage.GPUImageShapeCropFilter
import jp.co.cyberagent.android.gpuimage.OpenGlUtils
import jp.co.cyberagent.android.gpuimage.R
import jp.co.cyberagent.android.gpuimage.Rotation
import jp.co.cyberagent.android.gpuimage.gles.FullFrameRect
import jp.co.cyberagent.android.gpuimage.gles.GLLine2D
import jp.co.cyberagent.android.gpuimage.gles.GlUtil
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil

/**
 * The callback is read on the render thread. getPath and the border flags are read every frame or
 * whenever a border is rebuilt. getBitmap is read at surface creation and from setViewSize.
 */
class ShapeCropRenderer(
    private val context: Context,
    private var scaleType: GLGridSurfaceView.ScaleType,
    private val callback: RendererCallback
) : GLSurfaceView.Renderer {

    /**
     * getBitmap gives the image uploaded to cropTexture, which is separate from sourceBitmap;
     * sourceBitmap drives the shape crop and the outline filter. onSurfaceReady fires last in
     * onSurfaceCreated, and onViewSizeChanged fires last in onSurfaceChanged with the surface
     * size.
     */
    interface RendererCallback {
        fun getPath(): Path?
        fun getCornerRadius(): Float
        fun getBitmap(): Bitmap?
        fun isSolidBorderEnabled(): Boolean
        fun isDashBorderEnabled(): Boolean
        fun onSurfaceReady()
        fun onViewSizeChanged(width: Int, height: Int)
    }

    /**
     * Chooses the path effect in renderBorderTexture: the corner effect alone for SOLID, or the
     * dash effect composed over it for DASH.
     */
    enum class BorderTextureType {
        BORDER_TEXTURE_TYPE_SOLID,
        BORDER_TEXTURE_TYPE_DASH
    }

    private var rotationAngle = 0f

    /**
     * Half-extent of the drawn quad in projection units, since the unit quad spans -1..1 and
     * computeTransform scales it by this value. It is negative when mirrored. Example: view 500
     * wide with scaleX 4 gives 2000, which matches a content frame 2000 wide.
     */
    val displayWidth: Float get() = viewWidth * scaleX
    val displayHeight: Float get() = viewHeight * scaleY
    private var rotation: Rotation = Rotation.NORMAL
    // bit 1: horizontal guide line, bit 2: vertical guide line
    private var guideFlags = 0
    /**
     * Set by markReleased. The next onDrawFrame frees every GL object on the render thread and
     * draws nothing.
     */
    private var released = false
    private var offsetX = 0f
    private var offsetY = 0f
    private var scaleFactor = 1f
    private var scaleX = 1f
    private var scaleY = 1f

    /**
     * The projection spans -contentWidth..contentWidth, which is two units per pixel when the
     * surface matches the content, so offsets are doubled. Y is negated so that a positive offsetY
     * moves the image down. The angle is negated so that a positive rotationAngle turns clockwise.
     */
    private val doubleOffsetX get() = offsetX * 2f
    private val negDoubleOffsetY get() = -offsetY * 2f
    private val negRotationAngle get() = -rotationAngle


    /**
     * Texture and framebuffer ids use -1 for "none", and they are deleted only when > 0.
     * borderTexture is both the solid border image and the colour attachment of bitmapFramebuffer.
     */
    private var cropTexture = -1
    private var borderTexture = -1
    private var dashTexture = -1
    private var bitmapFramebuffer = -1
    /**
     * OES texture that surfaceTexture streams into. It is drawn instead of cropTexture when
     * useVideoTexture is set.
     */
    private var externalTexture = -1
    private var surfaceTexture: SurfaceTexture? = null

    private var secondaryTexture = -1
    private var externalFrame: FullFrameRect? = null
    private var screenFrame: FullFrameRect? = null
    /**
     * Tasks are added under this list's own lock and drained in order at the top of onDrawFrame,
     * so each task runs with the GL context current.
     */
    private val pendingTasks = LinkedList<() -> Unit>()
    private var contentWidth = 0
    private var contentHeight = 0

    private var useVideoTexture = false
    private var texture2dProgram: Texture2dProgram? = null

    private var shapeCropFilter: GPUImageShapeCropFilter? = null
    private var pathCropFilter: GPUImagePathCropFilter? = null
    private var sourceBitmap: Bitmap? = null
    private var viewWidth = 0

    private var outlineFilter: GPUImageOutlineFilter? = null

    private var viewHeight = 0
    private var lineDrawer: GLLine2D? = null
    /**
     * primaryFramebuffer receives the transformed content and the guide lines, and
     * secondaryFramebuffer receives the crop filter output. Both textures are reallocated at
     * surface size in onSurfaceChanged.
     */
    private var primaryFramebuffer = -1
    private var primaryTexture = -1
    private var secondaryFramebuffer = -1

    /**
     * Triangle-strip quad that covers the whole target, used by the filter passes. A direct,
     * native-order buffer is what GL vertex pointers need.
     */
    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            clear(); put(VERTEX_COORDS); position(0)
        }

    fun getOffsetX() = offsetX
    fun getOffsetY() = offsetY
    fun getRotationAngle() = rotationAngle
    fun getScaleFactor() = scaleFactor

    fun setUseVideoTexture(useVideoTexture: Boolean) {
        this.useVideoTexture = useVideoTexture
    }

    fun getSurfaceTexture() = surfaceTexture

    /**
     * The matrix is rebuilt at once from the new view size. The bitmap upload is queued because it
     * needs the GL context, and a null bitmap queues nothing.
     */
    fun setViewSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        updateMatrix()
        val bitmap = callback.getBitmap()
        if (bitmap != null) {
            synchronized(pendingTasks) { pendingTasks.offer(ReloadBitmapTask(bitmap, this)) }
        }
    }

    fun getSourceBitmap() = sourceBitmap
    fun setSourceBitmap(bitmap: Bitmap?) {
        sourceBitmap = bitmap
    }

    /**
     * With resetScale, pan and rotation are cleared and the scale is recomputed for the new type,
     * then reported (0 for FIT_XY). Without it, the current scale is kept and only the translation
     * rule changes.
     */
    fun setScaleType(type: GLGridSurfaceView.ScaleType, resetScale: Boolean, onScaleChanged: ((Float) -> Unit)?) {
        scaleType = type
        if (resetScale) {
            offsetX = 0f; offsetY = 0f; rotationAngle = 0f
            updateScaleFactors(type)
            onScaleChanged?.invoke(scaleFactor)
        }
        updateMatrix()
    }

    /**
     * All zeros until setContentSize fills it, so every MVP built before that collapses the quad
     * to nothing.
     */
    private var projectionMatrix = FloatArray(16)
    private var mvpMatrix = FloatArray(16)

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        if (gl != null) {
            gl.glDisable(GL10.GL_DITHER)
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST)
            gl.glClearColor(0f, 0f, 0f, 0f)
            gl.glEnable(GL10.GL_CULL_FACE)
            gl.glShadeModel(GL10.GL_SMOOTH)
            gl.glEnable(GL10.GL_DEPTH_TEST)
        }

        val tex2d = Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D)
        screenFrame = FullFrameRect(tex2d, true)
        texture2dProgram = tex2d

        val ext = FullFrameRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT), false)
        externalTexture = ext.createTextureObject()
        externalFrame = ext
        // A new context needs a new external texture, so the old SurfaceTexture is released and
        // replaced. Callers must fetch getSurfaceTexture again after each surface creation.
        surfaceTexture?.release()
        surfaceTexture = SurfaceTexture(externalTexture)

        val line = GLLine2D(context.resources.getDimension(R.dimen.cloudlib_dp1))
        line.setColor(context.resources.getColor(R.color.pg_aqua_300))
        lineDrawer = line

        // The mode is fixed here: a source bitmap selects the shape crop and outline filters,
        // otherwise a non-null path selects the path crop filter. With neither, no crop filter
        // exists and onDrawFrame shows the primary texture uncropped.
        val bitmap = sourceBitmap
        if (bitmap != null) {
            shapeCropFilter?.destroy()
            shapeCropFilter = GPUImageShapeCropFilter().apply {
                init()
                setBitmap(bitmap, false)
            }

            outlineFilter?.destroy()
            outlineFilter = GPUImageOutlineFilter(
                strokeWidthVal,
                context.resources.getColor(R.color.pg_aqua_500)
            ).apply { init() }
        } else {
            val path = callback.getPath()
            if (path != null) {
                pathCropFilter?.destroy()
                pathCropFilter = GPUImagePathCropFilter().apply {
                    init()
                    val r = callback.getCornerRadius()
                    if (r > 0f) setCornerRadius(r)
                    // This uses the content size known at this moment. setContentSize later pushes
                    // the path again through refreshCropPath.
                    setPath(path, strokeWidthVal / 2f, contentWidth, contentHeight)
                }
            }
        }

        // Skipped while the content size is still zero, so the scale stays at its previous values.
        updateScaleFactors(scaleType)
        val b = callback.getBitmap()
        if (b != null) {
            // The false argument keeps the callback's bitmap alive after the upload.
            cropTexture = OpenGlUtils.loadTexture(b, cropTexture, false)
        }

        callback.onSurfaceReady()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glDisable(GL10.GL_DEPTH_TEST)
        GLES20.glViewport(0, 0, width, height)
        // Border textures built for the old size are dropped. onDrawFrame rebuilds them on demand.
        if (borderTexture > 0) GLES20.glDeleteTextures(1, intArrayOf(borderTexture), 0)
        borderTexture = -1
        if (dashTexture > 0) GLES20.glDeleteTextures(1, intArrayOf(dashTexture), 0)
        dashTexture = -1

        // Existing ids are reused and only their storage is resized. bitmapFramebuffer exists only
        // in bitmap mode, and because borderTexture was just reset to -1, a fresh texture becomes
        // its attachment.
        try {
            val fb1 =
                prepareFrameBuffer(width, height, primaryFramebuffer, primaryTexture)
            primaryFramebuffer = fb1[0]; primaryTexture = fb1[1]

            val fb2 = prepareFrameBuffer(
                width,
                height,
                secondaryFramebuffer,
                secondaryTexture
            )
            secondaryFramebuffer = fb2[0]; secondaryTexture = fb2[1]

            if (sourceBitmap != null) {
                val fb3 =
                    prepareFrameBuffer(width, height, bitmapFramebuffer, borderTexture)
                bitmapFramebuffer = fb3[0]; borderTexture = fb3[1]
            }
        } catch (e: RuntimeException) {
            // On failure the error is only logged. The ids keep whatever values they had, and
            // drawing continues.
            AppLog.debug("Cannot prepare framebuffer!!!")
        }

        updateMatrix()

        // Each filter learns the output size while its own program is bound.
        shapeCropFilter?.let {
            GLES20.glUseProgram(it.program)
            it.onOutputSizeChanged(width, height)
        }
        pathCropFilter?.let {
            GLES20.glUseProgram(it.program)
            it.onOutputSizeChanged(width, height)
        }
        outlineFilter?.let {
            GLES20.glUseProgram(it.program)
            it.onOutputSizeChanged(width, height)
        }

        callback.onViewSizeChanged(width, height)
    }

    /**
     * mvp = projection × (translate · rotate · scale), so each vertex is scaled first, then
     * rotated about the quad centre, then translated.
     */
    private fun updateMatrix() {
        Matrix.setIdentityM(mvpMatrix, 0)
        val finalMatrix = computeTransform(
            scaleType, doubleOffsetX, negDoubleOffsetY, negRotationAngle
        )
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, finalMatrix, 0)
    }

    private fun computeTransform(
        type: GLGridSurfaceView.ScaleType,
        dx: Float, dy: Float, angle: Float
    ): FloatArray {
        return FloatArray(16).apply {
            Matrix.setIdentityM(this, 0)
            when (type) {
                // At scale 1 the quad's half-width is viewWidth. Shifting by viewWidth -
                // contentWidth puts its left edge at -contentWidth and its top edge at
                // +contentHeight, which pins it top-left. Example: content 1000, view 400 gives a
                // centre at -600 and edges at -1000..-200.
                GLGridSurfaceView.ScaleType.NONE ->
                    Matrix.translateM(
                        this, 0,
                        (viewWidth - contentWidth) + dx,
                        (contentHeight - viewHeight) + dy,
                        0f
                    )
                // Puts the quad's bottom edge at -contentHeight, centred horizontally. Example:
                // content height 1000, view 400 gives a centre at -600.
                GLGridSurfaceView.ScaleType.CENTER_BOTTOM ->
                    Matrix.translateM(this, 0, dx, -(contentHeight - viewHeight) + dy, 0f)
                else ->
                    Matrix.translateM(this, 0, dx, dy, 0f)
            }
            Matrix.rotateM(this, 0, angle, 0f, 0f, 1f)
            Matrix.scaleM(this, 0, displayWidth, displayHeight, 1f)
        }
    }

    /**
     * Sets how far the view-sized quad is stretched relative to the content frame. It does nothing
     * for other enum values or while the content size is zero.
     */
    private fun updateScaleFactors(type: GLGridSurfaceView.ScaleType) {
        if (contentWidth == 0 || contentHeight == 0) return

        when (type) {
            GLGridSurfaceView.ScaleType.NONE,
            GLGridSurfaceView.ScaleType.CENTER,
            GLGridSurfaceView.ScaleType.CENTER_BOTTOM -> {
                scaleX = 1f; scaleY = 1f; scaleFactor = 1f
            }
            // Example: content 2000x1000, view 500x500 gives scaleX 4 and scaleY 2, so the quad is
            // 2000x1000 and exactly fills the frame. A scaleFactor of 0 is what callers receive
            // for this type.
            GLGridSurfaceView.ScaleType.FIT_XY -> {
                scaleX = contentWidth.toFloat() / viewWidth
                scaleY = contentHeight.toFloat() / viewHeight
                scaleFactor = 0f
            }
            // Example: content 2000x1000, view 500x500. The content ratio 2 exceeds 1, so f =
            // 1000/500 = 2, and the 1000x1000 quad fills the height and half the width.
            GLGridSurfaceView.ScaleType.FIT_CENTER -> {
                val f = if (contentWidth.toFloat() / contentHeight > viewWidth.toFloat() / viewHeight)
                    contentHeight.toFloat() / viewHeight
                else
                    contentWidth.toFloat() / viewWidth
                scaleX = f; scaleY = f; scaleFactor = f
            }
            // Example: same sizes. viewAR 1 is not above contAR 2, so f2 = 2000 and f = 4. The
            // quad becomes 2000x2000, fills the width and overflows the height, which crops it.
            GLGridSurfaceView.ScaleType.CENTER_CROP -> {
                val viewAR = viewWidth.toFloat() / viewHeight
                val contAR = contentWidth.toFloat() / contentHeight
                val f2 = if (viewAR > contAR) contentWidth * (viewAR / contAR)
                else contentWidth.toFloat()
                val f = f2 / viewWidth
                scaleX = f; scaleY = f; scaleFactor = f
            }
            else -> {}
        }
    }

    override fun onDrawFrame(gl: GL10?) {
        synchronized(this) {
            // Release happens here because GL objects must be deleted with this context current.
            if (released) { releaseResources(); return }

            synchronized(pendingTasks) {
                while (pendingTasks.isNotEmpty()) pendingTasks.poll()?.invoke()
            }

            surfaceTexture?.let {
                // If the video frame cannot be latched, the whole frame is skipped.
                try { it.updateTexImage() }
                catch (e: Exception) { AppLog.debug("exception happens while updating tex image!"); return }
            }

            // Pass 1: the transformed content goes into the primary framebuffer. Video uses the
            // rotated, flipped textureBuffer, while the bitmap uses defaultTextureBuffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, primaryFramebuffer)
            GlUtil.checkGlError("glBindFramebuffer1")
            prepareDrawState(true)

            if (useVideoTexture) {
                externalFrame?.drawFrame(externalTexture, mvpMatrix, GlUtil.IDENTITY_MATRIX, textureBuffer)
            } else {
                screenFrame?.drawFrame(cropTexture, mvpMatrix, GlUtil.IDENTITY_MATRIX, defaultTextureBuffer)
            }

            // Guide lines use only the projection, so they stay on the frame's centre axes
            // whatever the pan, rotation or scale, and they span the whole frame.
            if (guideFlags and 1 != 0) {
                lineDrawer?.draw(projectionMatrix, -contentWidth.toFloat(), 0f, contentWidth.toFloat(), 0f)
            }
            if (guideFlags and 2 != 0) {
                lineDrawer?.draw(projectionMatrix, 0f, -contentHeight.toFloat(), 0f, contentHeight.toFloat())
            }

            // Pass 2: the shape filter wins if both filters exist. The filter draws the primary
            // texture through the full-target quad into the secondary framebuffer.
            val filter = shapeCropFilter ?: pathCropFilter
            var finalTexture = primaryTexture
            if (filter != null) {
                GLES20.glUseProgram(filter.program)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, secondaryFramebuffer)
                prepareDrawState(true)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, secondaryFramebuffer)
                filter.onDraw(primaryTexture, vertexBuffer, defaultTextureBuffer)
                finalTexture = secondaryTexture
            }
            // Pass 3: the last offscreen texture is drawn to the screen with an identity MVP.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            prepareDrawState(false)
            screenFrame?.drawFrame(finalTexture, GlUtil.IDENTITY_MATRIX, defaultTextureBuffer)

            // The outline filter is used when it and a live source bitmap exist. Otherwise the
            // path is rasterised again on every frame, unlike the dash border, which is cached.
            if (callback.isSolidBorderEnabled()) {
                val outline = outlineFilter
                val bmp = sourceBitmap
                if (outline != null && bmp != null && !bmp.isRecycled) {
                    drawBitmapOutline(bmp, outline)
                } else {
                    borderTexture = renderBorderTexture(borderTexture, BorderTextureType.BORDER_TEXTURE_TYPE_SOLID)
                }
                if (borderTexture != -1) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                    screenFrame?.drawFrame(borderTexture, GlUtil.IDENTITY_MATRIX, defaultTextureBuffer)
                }
            } else if (callback.isDashBorderEnabled()) {
                // Built once and kept until onSurfaceChanged or refreshCropPath drops it. A result
                // of -1 (content too small) draws no border.
                if (dashTexture <= 0) {
                    dashTexture = renderBorderTexture(dashTexture, BorderTextureType.BORDER_TEXTURE_TYPE_DASH)
                }
                if (dashTexture != -1) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                    screenFrame?.drawFrame(dashTexture, GlUtil.IDENTITY_MATRIX, defaultTextureBuffer)
                }
            }
        }
    }

    // Draws the crop path outline at half resolution into a texture; returns -1 if the content is too small.
    private fun renderBorderTexture(
        texId: Int, type: BorderTextureType
    ): Int {
        // Example: content 1081x1921 gives 540x960. Content 1 pixel wide gives 0, which returns
        // -1.
        val w = (contentWidth / 2f).toInt()
        val h = (contentHeight / 2f).toInt()
        if (w <= 0 || h <= 0) return -1

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)

        val path = callback.getPath()
        if (path != null) {
            // A half stroke in a half-size bitmap; once stretched over the full frame it covers
            // strokeWidthVal.
            paint.strokeWidth = strokeWidthVal / 2f
            paint.pathEffect = when (type) {
                BorderTextureType.BORDER_TEXTURE_TYPE_SOLID -> pathCropFilter?.cornerEffect
                BorderTextureType.BORDER_TEXTURE_TYPE_DASH -> {
                    val corner = pathCropFilter?.cornerEffect
                    // ComposePathEffect applies the inner corner effect first, then dashes the
                    // rounded path.
                    if (corner != null) ComposePathEffect(dashEffect, corner) else dashEffect
                }
            }
            val scaled = Path()
            // The path is in content coordinates, so it is halved to fit the half-size bitmap.
            android.graphics.Matrix().apply { setScale(0.5f, 0.5f) }.let { path.transform(it, scaled) }
            canvas.drawPath(scaled, paint)
        }
        // The true argument recycles this temporary bitmap after the upload.
        return OpenGlUtils.loadTexture(bmp, texId, true)
    }

    /**
     * Renders the outline filter into bitmapFramebuffer, so the result lands in borderTexture,
     * which onDrawFrame then draws. It needs the framebuffer made in onSurfaceChanged, and the
     * temporary texture is deleted afterwards.
     */
    private fun drawBitmapOutline(bitmap: Bitmap, outline: GPUImageOutlineFilter) {
        val texture = OpenGlUtils.loadTexture(bitmap, -1, false)
        GLES20.glUseProgram(outline.program)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bitmapFramebuffer)
        prepareDrawState(false)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bitmapFramebuffer)
        outline.onDraw(texture, vertexBuffer, defaultTextureBuffer)
        if (texture > 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
    }

    /**
     * Frees nothing itself. The work is deferred to the next onDrawFrame on the render thread.
     */
    fun markReleased() { released = true }

    /**
     * Frees filters, frames, framebuffers, textures and the program, and resets fields to null or
     * -1. After this only markReleased state remains meaningful.
     */
    private fun releaseResources() {
        sourceBitmap?.recycle(); sourceBitmap = null
        lineDrawer?.destroy(); lineDrawer = null
        screenFrame?.release(true); screenFrame = null
        shapeCropFilter?.destroy(); shapeCropFilter = null
        pathCropFilter?.destroy(); pathCropFilter = null
        outlineFilter?.destroy(); outlineFilter = null
        surfaceTexture?.release(); surfaceTexture = null
        externalFrame?.release(true); externalFrame = null

        releaseFrameBuffer(primaryFramebuffer, primaryTexture)
        releaseFrameBuffer(secondaryFramebuffer, secondaryTexture)
        releaseFrameBuffer(bitmapFramebuffer, borderTexture)

        if (cropTexture > 0) GLES20.glDeleteTextures(1, intArrayOf(cropTexture), 0)
        cropTexture = -1
        if (borderTexture > 0) GLES20.glDeleteTextures(1, intArrayOf(borderTexture), 0)
        borderTexture = -1
        if (dashTexture > 0) GLES20.glDeleteTextures(1, intArrayOf(dashTexture), 0)
        dashTexture = -1

        texture2dProgram?.release(); texture2dProgram = null
    }

    /**
     * A zero size is ignored and an unchanged size does nothing. The new projection reaches mvp
     * only on the next updateMatrix call.
     */
    fun setContentSize(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        if (width != contentWidth || height != contentHeight) {
            contentWidth = width; contentHeight = height
            // Example: content 1080x1920 maps x -1080..1080 and y -1920..1920 onto the whole
            // surface.
            Matrix.setIdentityM(projectionMatrix, 0)
            Matrix.orthoM(projectionMatrix, 0,
                -width.toFloat(), width.toFloat(),
                -height.toFloat(), height.toFloat(),
                -1f, 1f)
            refreshCropPath()
        }
    }

    fun getGuideFlags() = guideFlags

    fun setGuideFlags(flags: Int) { guideFlags = flags }

    /**
     * set=true replaces the offset; set=false adds to it, as for drag deltas.
     */
    fun setOffset(x: Float, y: Float, set: Boolean) {
        if (set) { offsetX = x; offsetY = y }
        else { offsetX += x; offsetY += y }
        updateMatrix()
    }

    fun setRotationAngle(angle: Float) {
        rotationAngle = angle; updateMatrix()
    }

    /**
     * Changes the drawn size only; scaleFactor keeps its last computed value.
     */
    fun setScale(scale: Float) {
        scaleX = scale; scaleY = scale; updateMatrix()
    }

    fun setOffsetAndScale(
        x: Float, y: Float, set: Boolean,
        angle: Float, scale: Float, xMirror: Boolean, yMirror: Boolean
    ) {
        if (set) { offsetX = x; offsetY = y }
        else { offsetX += x; offsetY += y }
        rotationAngle = angle
        // A negative scale mirrors the quad. prepareDrawState disables face culling, so the
        // reversed winding is still drawn.
        scaleX = if (xMirror) -scale else scale
        scaleY = if (yMirror) -scale else scale
        updateMatrix()
    }

    /**
     * The radius is applied to the filter at once. Reapplying the path and dropping cached borders
     * is queued for the render thread.
     */
    fun setCornerRadius(radius: Float) {
        pathCropFilter?.setCornerRadius(radius)
        synchronized(pendingTasks) { pendingTasks.offer { refreshCropPath() } }
    }

    /**
     * In path mode the cached border textures are dropped, so the next frame rasterises them again
     * at the new shape or size.
     */
    private fun refreshCropPath() {
        callback.getPath()?.let { path ->
            pathCropFilter?.setPath(path, strokeWidthVal / 2f, contentWidth, contentHeight)
        }
        if (sourceBitmap == null) {
            if (borderTexture > 0) { GLES20.glDeleteTextures(1, intArrayOf(borderTexture), 0); borderTexture = -1 }
            if (dashTexture > 0) { GLES20.glDeleteTextures(1, intArrayOf(dashTexture), 0); dashTexture = -1 }
        }
    }

    /**
     * Depth test with ALWAYS lets every fragment pass. The blend is premultiplied-alpha "over".
     * The colour buffer is cleared in both cases; the flag only resets the clear colour to
     * transparent black first.
     */
    private fun prepareDrawState(clear: Boolean) {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthFunc(GLES20.GL_ALWAYS)
        GLES20.glDepthMask(true)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        if (clear) GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    /**
     * Only 90, 180 and 270 are recognised; anything else, such as 45 or -90, becomes NORMAL. The
     * buffer is rebuilt only when the rotation actually changes.
     */
    fun setRotation(degrees: Int) {
        val rot = when (degrees) {
            90 -> Rotation.ROTATION_90
            180 -> Rotation.ROTATION_180
            270 -> Rotation.ROTATION_270
            else -> Rotation.NORMAL
        }
        if (rotation != rot) {
            rotation = rot
            textureBuffer = ByteBuffer.allocateDirect(
                TextureRotationUtil.TEXTURE_NO_ROTATION.size * 4
            ).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                clear()
                put(TextureRotationUtil.getRotation(rot, false, true))
                position(0)
            }
        }
    }

    /**
     * Binds the framebuffer that holds the latest offscreen result: secondary when a crop filter
     * exists, otherwise primary. It must run with this context current.
     */
    fun bindOutputFramebuffer() {
        val f = shapeCropFilter ?: pathCropFilter
        if (f != null) GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, secondaryFramebuffer)
        else GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, primaryFramebuffer)
    }

    companion object {
        /**
         * Quad corners in strip order: bottom-left, bottom-right, top-left, top-right.
         */
        private val VERTEX_COORDS = floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f)
    }

    /**
     * Texture coordinates for video, flipped vertically and replaced by setRotation.
     */
    private var textureBuffer: FloatBuffer = ByteBuffer.allocateDirect(
        TextureRotationUtil.TEXTURE_NO_ROTATION.size * 4
    ).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        clear()
        put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true))
        position(0)
    }

    /**
     * Unflipped, unrotated coordinates used for bitmaps and every full-target copy.
     */
    private val defaultTextureBuffer: FloatBuffer = ByteBuffer.allocateDirect(
        TextureRotationUtil.TEXTURE_NO_ROTATION.size * 4
    ).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        clear()
        put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false))
        position(0)
    }

    private val dashEffect: DashPathEffect by lazy {
        val d = context.resources.displayMetrics.density
        // The intervals alternate on and off, so 0 on, 0 off, then 2dp on, 2dp off. At density 3
        // this gives 6px dashes with 6px gaps.
        DashPathEffect(floatArrayOf(0f, 0f, d * 2, d * 2), 0f)
    }

    /**
     * Stroke paint shared by every border rasterisation. Its width and path effect are reset on
     * each use.
     */
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = context.resources.getColor(R.color.pg_aqua_500)
    }

    private val strokeWidthVal: Float by lazy {
        // Border width of 2dp; density 3 gives 6px.
        context.resources.displayMetrics.density * 2f
    }

    /**
     * Queued by setViewSize and run on the render thread. A recycled bitmap is skipped, which
     * leaves the old texture in place.
     */
    private class ReloadBitmapTask(
        private val bitmap: Bitmap,
        private val renderer: ShapeCropRenderer
    ) : () -> Unit {
        override fun invoke() = reloadTexture()
        fun reloadTexture() {
            if (!bitmap.isRecycled) {
                if (renderer.cropTexture > 0) {
                    GLES20.glDeleteTextures(1, intArrayOf(renderer.cropTexture), 0)
                }
                // Resetting to -1 before loading makes the helper create a new texture name
                // instead of writing into the deleted one.
                renderer.cropTexture = -1
                renderer.cropTexture =
                    OpenGlUtils.loadTexture(bitmap, renderer.cropTexture, false)
            }
        }
    }

    /** Framebuffer with a colour texture of the given size, reusing the ids when valid: [framebuffer, texture]. */
    private fun prepareFrameBuffer(width: Int, height: Int, framebuffer: Int, texture: Int): IntArray {
        val ids = IntArray(1)
        var fb = framebuffer
        var tex = texture
        // An id <= 0 means none yet, so a new object is generated. Otherwise the given one is
        // reused.
        if (fb <= 0) { GLES20.glGenFramebuffers(1, ids, 0); fb = ids[0] }
        if (tex <= 0) { GLES20.glGenTextures(1, ids, 0); tex = ids[0] }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        // Storage is reallocated at the requested size on every call with no data, so the contents
        // are undefined until drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0)
        // Both bindings are cleared so the caller starts from the default framebuffer.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return intArrayOf(fb, tex)
    }

    /**
     * Ids <= 0 are skipped, so calling this with unset ids is harmless.
     */
    private fun releaseFrameBuffer(framebuffer: Int, texture: Int) {
        if (texture > 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        if (framebuffer > 0) GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
    }
}
