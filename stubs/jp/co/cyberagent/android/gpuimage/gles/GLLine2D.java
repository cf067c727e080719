// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.GLLine2D.
package jp.co.cyberagent.android.gpuimage.gles;

import android.opengl.GLES20;

/** Draws coloured line strips of a given width (pixels) in normalised device coordinates. */
public class GLLine2D {
    private static final String VERTEX = "attribute vec4 aPosition;\nvoid main() { gl_Position = aPosition; }\n";
    private static final String FRAGMENT = "precision mediump float;\nuniform vec4 uColor;\nvoid main() { gl_FragColor = uColor; }\n";
    private final float lineWidth;
    private int program;

    public GLLine2D(float lineWidth) { this.lineWidth = lineWidth; }

    public float getLineWidth() { return lineWidth; }

    /** {@code points} are x,y pairs; {@code color} is ARGB. */
    public void draw(float[] points, int color, boolean closed) {
        if (program == 0) program = GlUtil.createProgram(VERTEX, FRAGMENT);
        GLES20.glUseProgram(program);
        GLES20.glLineWidth(lineWidth);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uColor"), ((color >> 16) & 255) / 255f,
                ((color >> 8) & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
        int pos = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 8, GlUtil.createFloatBuffer(points));
        GLES20.glDrawArrays(closed ? GLES20.GL_LINE_LOOP : GLES20.GL_LINE_STRIP, 0, points.length / 2);
        GLES20.glDisableVertexAttribArray(pos);
    }

    private int color = 0xFFFFFFFF;

    public void setColor(int color) { this.color = color; }

    /** One segment from (x1,y1) to (x2,y2), placed by the given 4x4 matrix. */
    public void draw(float[] mvpMatrix, float x1, float y1, float x2, float y2) {
        float[] a = new float[4], b = new float[4];
        android.opengl.Matrix.multiplyMV(a, 0, mvpMatrix, 0, new float[]{x1, y1, 0f, 1f}, 0);
        android.opengl.Matrix.multiplyMV(b, 0, mvpMatrix, 0, new float[]{x2, y2, 0f, 1f}, 0);
        draw(new float[]{a[0] / a[3], a[1] / a[3], b[0] / b[3], b[1] / b[3]}, color, false);
    }

    public void destroy() { release(); }

    public void release() { if (program != 0) GLES20.glDeleteProgram(program); program = 0; }
}
