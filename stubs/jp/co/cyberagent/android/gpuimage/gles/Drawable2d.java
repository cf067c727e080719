// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.Drawable2d.
package jp.co.cyberagent.android.gpuimage.gles;

import java.nio.FloatBuffer;

/** A shape to draw: vertex and texture coordinates of a prefab rectangle or triangle. */
public class Drawable2d {
    public static final int SIZEOF_FLOAT = 4;
    public enum Prefab { TRIANGLE, RECTANGLE, FULL_RECTANGLE, FLIPPED_RECTANGLE }
    private static final float[] RECT = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    private static final float[] FULL = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TRI = {0f, 0.577f, -0.5f, -0.289f, 0.5f, -0.289f};
    private static final float[] TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TEX_FLIPPED = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    protected FloatBuffer vertexArray, texCoordArray;
    protected int vertexCount;
    protected final int coordsPerVertex = 2;
    private final Prefab prefab;

    public Drawable2d(Prefab shape) {
        prefab = shape;
        float[] v = shape == Prefab.TRIANGLE ? TRI : shape == Prefab.FULL_RECTANGLE ? FULL : RECT;
        setArrays(v, shape == Prefab.FLIPPED_RECTANGLE ? TEX_FLIPPED : shape == Prefab.TRIANGLE ? new float[]{0.5f, 0f, 0f, 1f, 1f, 1f} : TEX);
    }

    protected void setArrays(float[] vertices, float[] texCoords) {
        vertexArray = GlUtil.createFloatBuffer(vertices);
        texCoordArray = GlUtil.createFloatBuffer(texCoords);
        vertexCount = vertices.length / coordsPerVertex;
    }

    public FloatBuffer getVertexArray() { return vertexArray; }
    public FloatBuffer getTexCoordArray() { return texCoordArray; }
    public int getVertexCount() { return vertexCount; }
    public int getVertexStride() { return coordsPerVertex * SIZEOF_FLOAT; }
    public int getTexCoordStride() { return 2 * SIZEOF_FLOAT; }
    public int getCoordsPerVertex() { return coordsPerVertex; }
    public Prefab getPrefab() { return prefab; }
}
