/*
 * Displays frames from an off-screen Surface through a GLSurfaceView, while subclasses supply the
 * content through abstract callbacks. Each new GL surface gets a full-frame rect with an external
 * texture, a SurfaceTexture on that texture and a Surface on that SurfaceTexture, and then
 * onSurfaceReady is called. Frames arriving on the SurfaceTexture request a render. onDrawFrame
 * then runs queued tasks, latches the newest image, draws it over the viewport and calls
 * onFrameDrawn. The GL objects are released on the GL thread, and detaching waits for that
 * release.
 */
package com.bravonex.app.release.gl

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.AttributeSet
import android.view.Surface
import java.util.concurrent.CountDownLatch
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import jp.co.cyberagent.android.gpuimage.gles.FullFrameRect
import jp.co.cyberagent.android.gpuimage.gles.GlUtil
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram

abstract class GLCanvasView: GLSurfaceView {

    /**
     * Size of the SurfaceTexture's buffer. A fixed size comes from the constructor; layout sizing
     * overwrites it with the view size in onSizeChanged. The XML constructor leaves both values at
     * 0 until layout.
     */
    protected var canvasWidth: Int = 0
    protected var canvasHeight: Int = 0



    /**
     * Producer side exposed to subclasses. Images posted to it land in surfaceTexture, whose
     * frame-available listener requests a render. It is null before the first surface is created
     * and after release.
     */
    protected var canvasSurface: Surface? = null

    private var surfaceTexture: SurfaceTexture? = null
    private var frameRect: FullFrameRect? = null
    /**
     * Set on the GL thread during detach. While it is true, onDrawFrame releases instead of
     * drawing, and onSurfaceCreated clears it.
     */
    private var releaseRequested = false

    /**
     * External texture name created by frameRect; it is -1 until the first surface is created.
     */
    private var textureId: Int = -1

    /**
     * Built on the first draw and reused for every frame after that.
     */
    private val mvpMatrix: FloatArray by lazy { createMvpMatrix() }

    /**
     * Work queued for the GL thread. onDrawFrame runs it under the list's lock, in insertion
     * order, before the null check on surfaceTexture. So tasks run even when nothing is drawn, but
     * only when a frame is rendered.
     */
    protected val pendingTasks: MutableList<()-> Unit> = mutableListOf()

    private var transparentBackground = false

    /**
     * True makes the holder follow the layout and the canvas size track the view. False pins the
     * buffer to the constructor size.
     */
    private var sizeFromLayout= true

    constructor(context: Context, canvasWidth: Int, canvasHeight: Int, transparentBackground: Boolean, sizeFromLayout: Boolean): super(context) {
        this.canvasWidth = canvasWidth
        this.canvasHeight = canvasHeight
        this.transparentBackground = transparentBackground
        this.sizeFromLayout = sizeFromLayout
        holder.run {
            if (sizeFromLayout) setSizeFromLayout() else setFixedSize(canvasWidth, canvasHeight)
        }
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init()
    }

    private fun init() {
        setupRenderer()
    }

    private fun setupRenderer() {
        setEGLContextClientVersion(2)
        // Asks for 8 bits per colour and alpha, a 16-bit depth buffer and no stencil. The alpha
        // channel is what a transparent clear colour writes into.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.RGBA_8888)
        // Asks GLSurfaceView to keep the EGL context across pause, so the GL objects need not be
        // rebuilt every time.
        preserveEGLContextOnPause = true

        setRenderer(object: Renderer {
            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
                // A new surface creation releases the old frame rect, texture and surface first,
                // so none of them leak when the context is recreated; after a detach and
                // re-attach the view draws again.
                releaseRequested = false
                frameRect?.release(false)
                frameRect = FullFrameRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT), false)
                textureId = frameRect!!.createTextureObject()

                surfaceTexture?.release()
                surfaceTexture = SurfaceTexture(textureId)
                surfaceTexture?.setOnFrameAvailableListener { requestRender() }

                canvasSurface?.release()
                canvasSurface = Surface(surfaceTexture)

                this@GLCanvasView.onSurfaceReady()
            }

            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
                GLES20.glViewport(0, 0, width, height)

                // The viewport follows the view while the buffer keeps the canvas size. For
                // example, a fixed 1080x1920 canvas in a 540x960 view is drawn scaled down to the
                // viewport.
                surfaceTexture?.setDefaultBufferSize(canvasWidth, canvasHeight)


                this@GLCanvasView.onSurfaceSizeChanged(width, height)
            }

            override fun onDrawFrame(gl: GL10?) {
                if (releaseRequested) {
                    releaseGlObjects()
                    return
                }

                synchronized(pendingTasks) {
                    pendingTasks.forEach {
                        it()
                    }
                    pendingTasks.clear()
                }

                val texture = surfaceTexture ?: return
                // Latches the newest queued image into textureId; this must run on the GL thread
                // that owns the texture.
                texture.updateTexImage()

                // Targets the window's default framebuffer even if a queued task bound another
                // one.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                configureGl()

                // The second matrix is the texture transform; identity is passed instead of the
                // SurfaceTexture's own transform.
                frameRect?.drawFrame(textureId, mvpMatrix, GlUtil.IDENTITY_MATRIX, null)

                this@GLCanvasView.onFrameDrawn()
            }


        })
        // Frames are drawn only on requestRender. This must come after setRenderer, which starts
        // the GL thread.
        renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    private fun configureGl() {
        // 开启深度测试
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // 深度测试总是通过
        GLES20.glDepthFunc(GLES20.GL_ALWAYS)
        GLES20.glDepthMask(true)

        // 关闭多边形剔除
        GLES20.glDisable(GLES20.GL_CULL_FACE)

        // 开启混合模式
        GLES20.glEnable(GLES20.GL_BLEND)
        // Premultiplied-alpha blending: the source colour is added as is, and the destination is
        // scaled by one minus the source alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Only the transparent case sets a clear colour here; otherwise the colour already current
        // in the context is used.
        if (transparentBackground) GLES20.glClearColor(0f, 0f, 0f, 0f)


        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

    }


    override fun onDetachedFromWindow() {
        // The flag is set and the objects are released on the GL thread, which is waited for
        // before it is stopped.
        val released = CountDownLatch(1)
        queueEvent {
            releaseRequested = true
            releaseGlObjects()
            released.countDown()
        }
        released.await()
        super.onDetachedFromWindow()
    }

    /** Releases the surface, its texture and the frame rect; runs on the GL thread that owns them. */
    private fun releaseGlObjects() {
        canvasSurface?.release()
        canvasSurface = null

        surfaceTexture?.release()
        surfaceTexture = null

        frameRect?.release(true)
        frameRect = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (sizeFromLayout) {
            canvasWidth = w
            canvasHeight = h
        }

        // With a fixed size, the same buffer size is reapplied. With layout sizing, the new size
        // reaches the SurfaceTexture later, in onSurfaceChanged.
        if (!sizeFromLayout) surfaceTexture?.setDefaultBufferSize(canvasWidth, canvasHeight)

        // Runs on every size change, before the superclass handler.
        resetState()

        super.onSizeChanged(w, h, oldw, oldh)
    }

    private fun createMvpMatrix(): FloatArray {
        // Identity times a translation of 0.5 along z: only element 14 changes, to 0.5. A quad at
        // z 0 ends at z 0.5, and x and y are untouched.
        val mvpMatrix = FloatArray(16)
        Matrix.setIdentityM(mvpMatrix, 0)
        val transformMatrix = GlUtil.IDENTITY_MATRIX
        val rotateMatrix = FloatArray(16)
        Matrix.setIdentityM(rotateMatrix, 0)
        Matrix.translateM(rotateMatrix, 0, 0f, 0f, 0.5f)
        Matrix.multiplyMM(mvpMatrix, 0, transformMatrix, 0, rotateMatrix, 0)

        return mvpMatrix
    }

    /**
     * Called on the GL thread once canvasSurface has just been replaced with a new Surface.
     */
    abstract fun onSurfaceReady()
    abstract fun onSurfaceSizeChanged(width: Int, height: Int)
    abstract fun onFrameDrawn()

    /**
     * Called from onSizeChanged on the UI thread whenever the view size changes.
     */
    abstract fun resetState()

}
