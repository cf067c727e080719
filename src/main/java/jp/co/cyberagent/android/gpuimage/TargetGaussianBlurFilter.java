/*
 * Runs a two-filter blur as two explicit passes. The first merged filter renders into a private
 * framebuffer, whose texture id is kept in pass[1]. The second filter samples that texture and
 * renders into whatever framebuffer setTargetFrameBuffer chose. onOutputSizeChanged must run
 * before onDraw, because until then pass still holds zeros. onDestroy releases the framebuffer and
 * puts pass back to zeros.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * The app's GPUImage fork let a Gaussian blur draw its last pass into a given framebuffer
 * (setTargetFrameBuffer); the served filter group always ends on the default one. This draws the
 * first pass into its own framebuffer and the second into the target.
 */
public class TargetGaussianBlurFilter extends GPUImageGaussianBlurFilter {
    /**
     * Stays 0, GL's default framebuffer, until setTargetFrameBuffer is called.
     */
    private int targetFrameBuffer;
    private int[] pass = {0, 0};
    // The second pass reads the whole first-pass framebuffer, stored bottom-up, as the filter group does.
    private final FloatBuffer fullCube = GlUtil.createFloatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    private final FloatBuffer flippedCoords = GlUtil.createFloatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));

    public void setTargetFrameBuffer(int frameBuffer) {
        targetFrameBuffer = frameBuffer;
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Releases the framebuffer and texture made for the previous size before preparing new
        // ones at width x height.
        GlUtil.releaseFrameBuffer(pass[0], pass[1]);
        pass = GlUtil.prepareFrameBuffer(width, height, 0, 0);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // With fewer than two merged filters there is no second pass to redirect, so the
        // superclass draws as usual.
        if (getMergedFilters() == null || getMergedFilters().size() < 2) {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pass[0]);
        GLES20.glClearColor(0, 0, 0, 0);
        getMergedFilters().get(0).onDraw(textureId, cubeBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        // The caller's cube and texture buffers are used only by the first pass. The second pass
        // uses the full-screen quad and the flipped coordinates, matching how the first pass
        // stored its output.
        getMergedFilters().get(1).onDraw(pass[1], fullCube, flippedCoords);
    }

    @Override
    public void onDestroy() {
        GlUtil.releaseFrameBuffer(pass[0], pass[1]);
        pass = new int[]{0, 0};
        super.onDestroy();
    }
}
