/*
 * Paints the area behind a video frame with OpenGL ES 2.0 in one of four modes: a blurred copy of
 * the video, a flat color, a tiled pattern resource or a decoded image file. The constructor and
 * every method that touches GL must run on a thread with a current GL context, because they
 * create, bind and delete programs and textures. Settings arrive through a VideoEditInfo and are
 * applied to one shared TargetGaussianBlurFilter, which draws both the blurred video and, with
 * blur size zero, the pattern or image texture. draw() then picks the path from backgroundType on
 * each frame.
 */
package com.bravonex.app.release.videobackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.release.BitmapPool;
import com.bravonex.app.videoedit.VideoEditInfo;
import com.bravonex.baselib.common.PatternRegistry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.TargetGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;

public class VideoBackground {
    private static final String TAG = VideoBackground.class.getSimpleName();

    /**
     * Reference screen width that sizeRatio is measured against.
     */
    private final int baseSize =1280;
    /**
     * Screen width divided by density times 1280; for example a 1080-pixel screen at density 3
     * gives 1080 / 3840 = 0.28125, the factor used to scale pattern and image bitmaps.
     */
    private final float sizeRatio;
    /**
     * Bytes per pixel assumed when sizing the pixel buffer in uploadTexture.
     */
    private final int channelCount = 4;
    public static final float FULL_RECTANGLE_TEX_COORDS[] = {
            0.0f, 0.0f,       // 0 bottom left
            1.0f, 0.0f,       // 1 bottom right
            0.0f, 1.0f,       // 2 top left
            1.0f, 1.0f        // 3 top right
    };
    /**
     * Holds eight floats at four bytes each, direct and in native order so GL can read it;
     * updateTexCoords rewrites it in place.
     */
    private final FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(
            FULL_RECTANGLE_TEX_COORDS.length * 4).
            order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * The numeric ids match the integer stored in VideoEditInfo.backgroundType.
     */
    public enum BackgroundType {
        VIDEO_BACKGROUND_TYPE_UNKNOWN(0),
        VIDEO_BACKGROUND_TYPE_BLUR_CONTENT(1),
        VIDEO_BACKGROUND_TYPE_COLOR(2),
        VIDEO_BACKGROUND_TYPE_PATTERN(3),
        VIDEO_BACKGROUND_TYPE_FILE_IMAGE(4);

        private int mId = 0;
        BackgroundType(int id) {
            this.mId = id;
        }

        public int getId(){
            return mId;
        }

        /**
         * Linear search over the five values; any id without a match, such as -1 or 9, maps to
         * UNKNOWN.
         */
        public static BackgroundType getTypeById(int id) {
            for (BackgroundType type : BackgroundType.values() ) {
                if(type.getId() == id){
                    return type;
                }
            }
            return VIDEO_BACKGROUND_TYPE_UNKNOWN;
        }
    }

    // common
    private Context context;
    private int viewWidth;
    private int viewHeight;
    /**
     * Stored as alpha, red, green, blue, the order fillColor writes it; clearFrame reorders it for
     * glClearColor.
     */
    private float[] clearColor = new float[]{1f, 1f, 1f, 1f};
    private BackgroundType backgroundType = BackgroundType.VIDEO_BACKGROUND_TYPE_BLUR_CONTENT;
    // blur
    private TargetGaussianBlurFilter blurFilter;
    /**
     * Last blur radius requested, kept so setBackgroundType can restore it when switching back to
     * blur mode.
     */
    private float blurSize = 0f;
    // texture
    private int textureId = -1;
    private int imageWidth;
    private int imageHeight;
    /* scale the background image to fit the target view */
    private float scaleX = 1;
    private float scaleY = 1;

    /**
     * When info is null no blur filter is created, so setBlurSize is ignored and draw only clears
     * to white for the image modes.
     */
    public VideoBackground(Context context, int width, int height, VideoEditInfo info) {
        sizeRatio = DensityUtils.getScreenWidth(context)/(DensityUtils.getDensity(context)*baseSize);
        this.context = context;
        this.viewWidth = width;
        this.viewHeight = height;
        if (info != null) {
            backgroundType = BackgroundType.getTypeById(info.backgroundType);
            applySettings(width, height, info);
        }
    }

    /**
     * Any earlier filter is destroyed first so a second call does not leave a GL program behind.
     */
    private void applySettings(int width, int height, VideoEditInfo info) {
        if (blurFilter != null) {
            blurFilter.destroy();
            blurFilter = null;
        }
        blurSize = info.blurRadius;
        blurFilter = new TargetGaussianBlurFilter();
        blurFilter.init();
        setColor(info.backgroundColor);

        // The program must be current before the filter receives its output size and blur size.
        GLES20.glUseProgram(blurFilter.getProgram());
        blurFilter.onOutputSizeChanged(width, height);
        switch (backgroundType) {
            case VIDEO_BACKGROUND_TYPE_BLUR_CONTENT: {
                blurFilter.setBlurSize(info.blurRadius);
            }
            break;
            case VIDEO_BACKGROUND_TYPE_PATTERN: {
                blurFilter.setBlurSize(0);
                setPattern(info.patternMainType, info.patternSubType);
            }
            break;
            case VIDEO_BACKGROUND_TYPE_FILE_IMAGE: {
                blurFilter.setBlurSize(0);
                loadImage(info.backgroundImageType, info.backgroundImagePath);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Updates the viewport as well, so drawing fills the new size.
     */
    public void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (blurFilter != null) {
            GLES20.glUseProgram(blurFilter.getProgram());
            GLES20.glViewport(0, 0, width, height);
            blurFilter.onOutputSizeChanged(width, height);
        }
        updateTexCoords();
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        updateTexCoords();
    }

    public void release() {
        deleteTexture();
        if (blurFilter != null) {
            blurFilter.destroy();
            blurFilter = null;
        }
    }

    /**
     * glDeleteTextures takes an array, so the single id is wrapped in a one-element array.
     */
    private void deleteTexture() {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }

    /**
     * Only the blur mode uses the stored radius; every other mode sets blur to zero so textures
     * are drawn sharp.
     */
    public void setBackgroundType(BackgroundType type) {
        backgroundType = type;
        if (blurFilter == null) {
            return;
        }
        switch (backgroundType) {
            case VIDEO_BACKGROUND_TYPE_BLUR_CONTENT: {
                blurFilter.setBlurSize(blurSize);
            }
            break;
            default:
                blurFilter.setBlurSize(0);
                break;
        }
    }

    /**
     * With no filter the size is dropped, not stored for later.
     */
    public void setBlurSize(float size) {
        if (blurFilter == null) {
            return;
        }
        blurSize = size;
        blurFilter.setBlurSize(size);
    }

    public void setColor(int color) {
        fillColor(color, false);
    }

    /**
     * Reads the int a byte at a time from the low end, filling clearColor back to front. For
     * 0x80FF0000, hasAlpha false gives {1, 1, 0, 0}; hasAlpha true gives {128/255, 1, 0, 0}.
     */
    public void fillColor(int color, boolean hasAlpha) {
        for (int i = 0; i < clearColor.length; i++) {
            clearColor[clearColor.length - 1 - i] = (!hasAlpha && i == clearColor.length - 1)
                    ? 1.0f : (float) (color & 0xFF) / 255.0F;
            color = color >> 8;
        }
    }

    /**
     * If no bitmap comes back, the old texture and image size stay in place.
     */
    public void setPattern(int mainType, int subType) {
        Bitmap bitmap = createPatternBitmap(mainType, subType);
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
        uploadTexture(bitmap);
        updateTexCoords();
    }

    private Bitmap createPatternBitmap(int mainType, int subType) {
        // Out-of-range pattern indices or a missing context yield null instead of an exception.
        if (context == null
                || mainType < 0 || mainType >= PatternRegistry.Companion.getBackgroundResources().length
                || subType < 0 || subType >= PatternRegistry.Companion.getBackgroundResources()[mainType].length) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bitmap  = BitmapPool.getInstance().decodeResource(context, PatternRegistry.Companion.getPatternItem(mainType, subType).getPatternResId(), options);
        // A NullPointerException while scaling is reported as an OutOfMemoryError.
        try {
            return BitmapPool.getInstance().scaleBitmap(bitmap, sizeRatio);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new OutOfMemoryError("bg create createBitmap null");
        }
    }

    public void loadImage(int sourceType, String path) {
        Bitmap bitmap=decodeImage(sourceType, path);
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
        uploadTexture(bitmap);
        updateTexCoords();
    }

    /**
     * An empty or null path yields null, which leaves the current texture unchanged.
     */
    private Bitmap decodeImage(int sourceType, String path) {
        if(path == null || path.length() == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapPool.getInstance().decodeBitmap(context, path, options, null);
        try {
            return BitmapPool.getInstance().scaleBitmap(bitmap, sizeRatio);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new OutOfMemoryError("bg create createBitmap null");
        }
    }

    /**
     * The bitmap is recycled once uploaded, so callers must not use it afterwards.
     */
    private void uploadTexture(Bitmap bitmap) {
        if (bitmap != null) {
            deleteTexture();
            // Sized for four bytes per pixel; a 100x50 bitmap needs 20000 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * channelCount);
            bitmap.copyPixelsToBuffer(buffer);
            buffer.position(0);
            textureId = GlUtil.createImageTexture(buffer, bitmap.getWidth(),
                    bitmap.getHeight(),
                    GLUtils.getInternalFormat(bitmap));
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            buffer.clear();
        }
        // Runs even when the bitmap is null, so loading an image or pattern always turns blur off.
        if (blurFilter != null) {
            blurFilter.setBlurSize(0f);
        }
    }

    private void updateTexCoords() {
        // How many times the image fits across the view; a 1080-wide view with a 270-wide image at
        // scale 1 gives 4.
        float targetWidth = viewWidth / (imageWidth * scaleX);
        float targetHeight = viewHeight / (imageHeight * scaleY);
        // texture coordinates repeat the image over the view, flipped vertically
        float[] coords = new float[]{
                0.0f, targetHeight,
                targetWidth, targetHeight,
                0.0f, 0.0f,
                targetWidth, 0.0f
        };

        texCoordBuffer.clear();
        texCoordBuffer.put(coords).position(0);
    }

    /**
     * The blur mode blurs the caller's video texture using the caller's coordinates, while the
     * pattern and image modes draw the stored texture with texCoordBuffer instead.
     */
    public void draw(int targetFrameBuffer, int sourceTexture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        switch (backgroundType) {
            case VIDEO_BACKGROUND_TYPE_BLUR_CONTENT: {
                clearFrame(null);
                if (blurFilter != null) {
                    blurFilter.setTargetFrameBuffer(targetFrameBuffer);
                    blurFilter.onDraw(sourceTexture, cubeBuffer, textureBuffer);
                }
            }
            break;
            case VIDEO_BACKGROUND_TYPE_PATTERN:
            case VIDEO_BACKGROUND_TYPE_FILE_IMAGE: {
                clearFrame(null);
                if (blurFilter != null) {
                    blurFilter.setTargetFrameBuffer(targetFrameBuffer);
                    blurFilter.onDraw(textureId, cubeBuffer, texCoordBuffer);
                }
            }
            break;
            case VIDEO_BACKGROUND_TYPE_COLOR: {
                clearFrame(clearColor);
            }
            break;
            // UNKNOWN draws nothing and does not clear.
            default:
                break;
        }
    }

    /**
     * A null color clears to opaque white; the blend function expects premultiplied alpha.
     */
    private void clearFrame(float[] color) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (color != null) {
            // clearColor is stored alpha first, so indices 1 to 3 are red, green and blue and
            // index 0 is alpha.
            GLES20.glClearColor(color[1], color[2], color[3], color[0]);
        } else {
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
