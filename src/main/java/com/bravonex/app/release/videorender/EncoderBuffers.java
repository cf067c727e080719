/*
 * Builds one shader program and three luminance textures in onSurfaceCreated and takes the
 * viewport size in onSurfaceChanged. drawFrame then uploads each plane to its own texture unit and
 * draws one full-screen strip. drawFrame does nothing before the program exists or when fewer than
 * three planes arrive, and release deletes the textures and program once. Every call must run on
 * the thread whose GL context is current.
 */
package com.bravonex.app.release.videorender;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a decoded frame given as planar YUV buffers (Y, then U and V at half width) over the whole current surface,
 * converting to RGB in the fragment shader. The chroma height follows from what each plane holds (4:2:0 or 4:2:2).
 */
public class EncoderBuffers {
    private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
            + "void main() { gl_Position = aPos; vTex = aTex; }";
    /**
     * Each plane is sampled from the red channel of a luminance texture: luma is offset and
     * scaled, chroma is centred on 0.5, and the weighted mix gives RGB with opaque alpha.
     */
    private static final String FRAGMENT = "precision mediump float; varying vec2 vTex; uniform sampler2D sY, sU, sV;"
            + "void main() { float y = 1.164 * (texture2D(sY, vTex).r - 0.0625); float u = texture2D(sU, vTex).r - 0.5;"
            + " float v = texture2D(sV, vTex).r - 0.5;"
            + " gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0); }";
    /**
     * Four vertices interleaved as x, y, u, v; the clip-space bottom left takes texture v of 1, so
     * the buffer's first row appears at the top.
     */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    /**
     * Size of the luma plane in pixels; the chroma size is derived from it on every frame.
     */
    private final int width, height;
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private int program;
    private final int[] textures = new int[3];
    private int viewWidth, viewHeight;

    public EncoderBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        quad.put(QUAD).position(0);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int t : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Rows are read byte-packed, so planes whose width is not a multiple of four upload
        // without row padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void drawFrame(GL10 gl, ByteBuffer[] planes) {
        // Skipped before onSurfaceCreated and after release, when program is 0.
        if (program == 0 || planes == null || planes.length < 3) return;
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glUseProgram(program);
        // Rounds up for odd widths, so 1281 luma columns give 641 chroma columns. The width must
        // be at least 1, or the division below fails.
        int chromaWidth = (width + 1) / 2;
        // Chroma rows come from the U plane's bytes remaining from its current position: for a
        // 1280x720 frame, 640x360 bytes give 360 rows (4:2:0) and 640x720 give 720 rows (4:2:2),
        // capped at the luma height.
        int chromaHeight = Math.min(height, planes[1].remaining() / chromaWidth);
        upload(0, planes[0], width, height);
        upload(1, planes[1], chromaWidth, chromaHeight);
        upload(2, planes[2], chromaWidth, chromaHeight);
        // Sampler i reads texture unit i, matching the units that upload used.
        String[] samplers = {"sY", "sU", "sV"};
        for (int i = 0; i < 3; i++) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        int pos = GLES20.glGetAttribLocation(program, "aPos"), tex = GLES20.glGetAttribLocation(program, "aTex");
        quad.position(0);
        // A stride of 16 bytes is four floats per vertex; positions start at float 0 and texture
        // coordinates at float 2.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
    }

    private void upload(int unit, ByteBuffer plane, int w, int h) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // Uploads from the plane's start, whatever its earlier position.
        plane.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void release() {
        // Guarded by program, so a second release deletes nothing.
        if (program != 0) {
            GLES20.glDeleteTextures(3, IntBuffer.wrap(textures));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
