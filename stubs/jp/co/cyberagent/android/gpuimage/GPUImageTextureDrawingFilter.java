// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageTextureDrawingFilter.
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;

/** Draws one texture (a face make-up sprite) over the bound frame through the shape of a {@link Drawable2d}. */
public class GPUImageTextureDrawingFilter extends GPUImageFilter {
    private int textureId = OpenGlUtils.NO_TEXTURE;
    private Drawable2d drawable;

    public GPUImageTextureDrawingFilter() { super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER); }

    public void setTextureId(int textureId) { this.textureId = textureId; }

    public void setDrawable(Drawable2d drawable) { this.drawable = drawable; }

    /** Blends the sprite texture onto the current target; {@code targetTexture} is the frame being decorated. */
    public void onDraw(int targetTexture) {
        if (drawable == null || textureId == OpenGlUtils.NO_TEXTURE || !isInitialized()) return;
        android.opengl.GLES20.glEnable(android.opengl.GLES20.GL_BLEND);
        android.opengl.GLES20.glBlendFunc(android.opengl.GLES20.GL_ONE, android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA);
        onDraw(textureId, drawable.getVertexArray(), drawable.getTexCoordArray());
        android.opengl.GLES20.glDisable(android.opengl.GLES20.GL_BLEND);
    }
}
