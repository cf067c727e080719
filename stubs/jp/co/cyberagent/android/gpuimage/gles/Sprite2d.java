// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.Sprite2d.
package jp.co.cyberagent.android.gpuimage.gles;

import android.opengl.Matrix;

/** A textured shape with position, scale and rotation, drawn through a {@link Texture2dProgram}. */
public class Sprite2d {
    private Drawable2d drawable;
    private int textureId = -1;
    private float angle, angleX, angleY, rotX, rotY, scaleX = 1f, scaleY = 1f, posX, posY;
    private final float[] modelView = new float[16], scratch = new float[16];

    public Sprite2d(Drawable2d drawable) { this.drawable = drawable; }

    public Drawable2d getDrawable() { return drawable; }
    public void setDrawable(Drawable2d drawable) { this.drawable = drawable; }
    public void setTexture(int textureId) { this.textureId = textureId; }
    public int getTexture() { return textureId; }
    public void setScale(float x, float y) { scaleX = x; scaleY = y; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public void setPosition(float x, float y) { posX = x; posY = y; }
    public float getPositionX() { return posX; }
    public float getPositionY() { return posY; }

    /** Rotation in degrees about z, plus tilt about the axis (angleX, angleY) and 3D turns about x and y. */
    public void setRotation(float angle, float angleX, float angleY, float rotX, float rotY) {
        this.angle = angle % 360f; this.angleX = angleX; this.angleY = angleY; this.rotX = rotX; this.rotY = rotY;
    }

    public float getRotation() { return angle; }

    public float[] getModelViewMatrix() {
        Matrix.setIdentityM(modelView, 0);
        Matrix.translateM(modelView, 0, posX, posY, 0f);
        if (angle != 0f) Matrix.rotateM(modelView, 0, angle, 0f, 0f, 1f);
        if (rotX != 0f) Matrix.rotateM(modelView, 0, rotX, 1f, 0f, 0f);
        if (rotY != 0f) Matrix.rotateM(modelView, 0, rotY, 0f, 1f, 0f);
        Matrix.scaleM(modelView, 0, scaleX, scaleY, 1f);
        return modelView;
    }

    /** {@code flip} mirrors the texture vertically (frame-buffer output). */
    public void draw(Texture2dProgram program, float[] projection, boolean flip) {
        if (drawable == null || textureId < 0) return;
        Matrix.multiplyMM(scratch, 0, projection, 0, getModelViewMatrix(), 0);
        float[] tex = GlUtil.IDENTITY_MATRIX;
        if (flip) { tex = new float[16]; Matrix.setIdentityM(tex, 0); Matrix.translateM(tex, 0, 0f, 1f, 0f); Matrix.scaleM(tex, 0, 1f, -1f, 1f); }
        program.draw(scratch, drawable.getVertexArray(), 0, drawable.getVertexCount(), drawable.getCoordsPerVertex(),
                drawable.getVertexStride(), tex, drawable.getTexCoordArray(), textureId, drawable.getTexCoordStride());
    }

    public void draw(Texture2dProgram program, float[] projection) { draw(program, projection, false); }
}
