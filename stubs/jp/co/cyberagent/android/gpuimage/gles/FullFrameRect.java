// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.FullFrameRect.
package jp.co.cyberagent.android.gpuimage.gles;

/** Draws a texture over the whole viewport with a {@link Texture2dProgram}. */
public class FullFrameRect {
    private final Drawable2d rect;
    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) { this(program, false); }

    /** {@code flipped} draws the texture upside down. */
    public FullFrameRect(Texture2dProgram program, boolean flipped) {
        this.program = program;
        rect = new Drawable2d(flipped ? Drawable2d.Prefab.FLIPPED_RECTANGLE : Drawable2d.Prefab.FULL_RECTANGLE);
        if (flipped) rect.setArrays(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}, new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});
    }

    public void release(boolean doEglCleanup) {
        if (program != null) { if (doEglCleanup) program.release(); program = null; }
    }

    public Texture2dProgram getProgram() { return program; }

    public void changeProgram(Texture2dProgram program) { this.program.release(); this.program = program; }

    public int createTextureObject() { return program.createTextureObject(); }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(GlUtil.IDENTITY_MATRIX, rect.getVertexArray(), 0, rect.getVertexCount(), rect.getCoordsPerVertex(),
                rect.getVertexStride(), texMatrix, rect.getTexCoordArray(), textureId, rect.getTexCoordStride());
    }

    /** {@code texCoords} null draws with the rectangle's own texture coordinates. */
    public void drawFrame(int textureId, float[] mvpMatrix, float[] texMatrix, java.nio.FloatBuffer texCoords) {
        program.draw(mvpMatrix, rect.getVertexArray(), 0, rect.getVertexCount(), rect.getCoordsPerVertex(),
                rect.getVertexStride(), texMatrix, texCoords != null ? texCoords : rect.getTexCoordArray(), textureId,
                rect.getTexCoordStride());
    }

    public void drawFrame(int textureId, float[] texMatrix, java.nio.FloatBuffer texCoords) {
        drawFrame(textureId, GlUtil.IDENTITY_MATRIX, texMatrix, texCoords);
    }
}
