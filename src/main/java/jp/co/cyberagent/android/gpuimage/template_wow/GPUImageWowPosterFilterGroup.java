/*
 * Renders a poster-style effect from an input texture. Each frame may first get whole-frame face
 * stickers, then runs through preview crop filters, blend filters that layer results over a
 * background, a final mask blend, and a matrix filter that crops into the caller's framebuffer.
 * createFilters builds the filter list once and always appends the mask blend and matrix filters
 * last, and getFilterType relies on that order. setControlParameter stores the surface size and
 * aspect mode, onOutputSizeChanged then sizes the offscreen framebuffers, the crop region and the
 * mask texture, and onDraw uses all of it. Intermediate results pass between two preview and two
 * blending framebuffers: bindFrameFramebuffer chooses them by filter type and getPreviousTextId
 * maps them back to textures.
 */
package jp.co.cyberagent.android.gpuimage.template_wow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;

import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.face.FaceBean;
import jp.co.cyberagent.android.gpuimage.face.FaceLayer;
import jp.co.cyberagent.android.gpuimage.gles.FullFrameRect;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;
import jp.co.cyberagent.android.gpuimage.template_wow.data.PosterWowConfig;
import jp.co.cyberagent.android.gpuimage.template_wow.data.Preview;
import jp.co.cyberagent.android.gpuimage.template_wow.data.Region;

/**
 *
 * Wow poster filter group
 */
public class GPUImageWowPosterFilterGroup extends GPUImageFilterGroup {

    /**
     * Two preview framebuffers hold crop-filter output (slot 0 for types 0 and 11, slot 1 for
     * types 1 and 12), and two blending framebuffers let successive blends read one while writing
     * the other.
     */
    private static final int WOW_PREVIEW_BUFFER_SIZE = 2;
    private static final int WOW_BLENDING_BUFFER_SIZE = 2;
    private GPUImagePreviewFilterHelper mPreviewHelper;      // 画面表示filterを管理するhelper
    /**
     * Every construction overwrites these, so each one only means something until the constructor
     * copies it.
     */
    private static GPUImagePreviewFilterHelper sNewPreviewHelper;
    private static GPUImageOffsetNormalBlendFilter sNewMaskBlendFilter;
    private static GPUImageMatrixFilter sNewMatrixFilter;
    /**
     * Full-screen quad in clip coordinates with unrotated texture coordinates, used for every
     * internal pass except type-0 preview filters, which use the caller's buffers.
     */
    private final FloatBuffer mGLCubeBuffer = GlUtil.createFloatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    private final FloatBuffer mGLTextureBuffer = GlUtil.createFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    /**
     * The framebuffer that was bound when onDraw began; the matrix filter renders into it, and it
     * is rebound after each intermediate pass.
     */
    private int mTargetFramebuffer;
    private boolean isCameraRender;
    /**
     * Static, so all instances share it; records the input texture of the first filter when
     * isCameraRender is true.
     */
    static int mSrcTexId;
    private GPUImageOffsetNormalBlendFilter mMaskBlendFilter;    // マスクを混合するfilter
    private GPUImageMatrixFilter mMatrixFilter;                  // マトリックス処理filter
    private static final int TYPE_FINAL_MASK_BLEND = 1000;           // マスクを混合するfilterのtype
    private static final int TYPE_FINAL_MATRIX = 1001;               // マトリックス処理filterのtype
    private PosterWowConfig mConfig = null;                       // テンプレート設定
    /**
     * These stay -1 until onOutputSizeChanged prepares them; the sticker buffers are only created
     * when the config uses that sticker kind.
     */
    private int mGlobalStickerFramebuffer = -1;
    private int mGlobalStickerTexture = -1;
    private int mLocalStickerFramebuffer = -1;
    private int mLocalStickerTexture = -1;
    private int mMaskGroupFramebuffer = -1;
    private int mMaskGroupTexture = -1;

    private int mFilterWidth;
    private int mFilterHeight;

    // 統一するマトリックス、毎回の作成を避ける
    private final float[] mMvpMatrix = new float[16];
    /**
     * Uptime of the first mask sprite draw; every mask animation is timed from it, and this class
     * never resets it.
     */
    private long firstFrameTime = 0;
    /**
     * Decoded sticker frames keyed by file path, with the budget counted in kilobytes as set up in
     * initGroup.
     */
    LruCache<String, Bitmap> mBitmapCache = null;
    /**
     * True once the mask blend filter points at the sprite-drawn mask group texture; cleared
     * whenever a static mask texture is loaded, so the next frame switches back.
     */
    private boolean haveSet = false;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Chooses 16:9 or 4:3 handling for cropping, sprite placement and mask loading;
     * setControlParameter sets it.
     */
    private boolean mIs16_9;
    // 画面表示buffer
    private int[] mWowPreviewFrameBuffers = new int[WOW_PREVIEW_BUFFER_SIZE];
    private int[] mWowPreviewFrameBufferTextures = new int[WOW_PREVIEW_BUFFER_SIZE];
    // 混合処理buffer
    private int[] mWowBlendingFrameBuffers = new int[WOW_BLENDING_BUFFER_SIZE];
    private int[] mWowBlendingFrameBufferTextures = new int[WOW_BLENDING_BUFFER_SIZE];
    /**
     * Stays -1 when the config gives no background, and the first blend then receives -1 as its
     * base texture.
     */
    private int mBgTexture = -1;
    private int mMaskTexture = -1;

    private FullFrameRect mFullScreen;
    private FaceLayer mFaceLayer;
    private int mAngle = 0;
    private boolean mIsFrontCam = true;
    /**
     * Forces the static mask to load on the first onOutputSizeChanged even when scaleType is not
     * 0.
     */
    private boolean mSetFirstMask = true;

    /**
     * createFilters runs inside super(), so when the static handoff fields are copied they hold
     * this instance's filters; initGroup reads mConfig, so the assignment has to come before it.
     */
    public GPUImageWowPosterFilterGroup(PosterWowConfig config) {
        super(createFilters(config));
        mPreviewHelper = sNewPreviewHelper;
        mMaskBlendFilter = sNewMaskBlendFilter;
        mMatrixFilter = sNewMatrixFilter;
        this.mConfig = config;
        initGroup();
    }

    /**
     * filterを初期化する、preview filter、混合filter、マトリックスfilter
     * @param config テンプconfig
     * @return 作成したFilter一覧
     */
    private static List<GPUImageFilter> createFilters(PosterWowConfig config) {
        final List<GPUImageFilter> filters = new ArrayList<>();
        final List<GPUImageFilter> previewFilterList;
        // These filters are handed over through static fields because createFilters runs inside
        // the super() call, before instance fields can be set. The constructor copies them into
        // instance fields right after super() returns.
        sNewPreviewHelper = new GPUImagePreviewFilterHelper(config);
        sNewMaskBlendFilter = new GPUImageOffsetNormalBlendFilter();
        sNewMatrixFilter = new GPUImageMatrixFilter();

        // Preview filters come first, in helper order, so that index i in the list lines up with
        // the helper's getFilterType(i).
        previewFilterList = sNewPreviewHelper.getPreviewFilterList();
        
        filters.addAll(previewFilterList);

        // These two must stay last: getFilterType treats index size-2 as the mask blend and size-1
        // as the matrix pass.
        filters.add(sNewMaskBlendFilter);
        filters.add(sNewMatrixFilter);
        return filters;
    }

    /**
     * Builds the background texture, the frame cache and the config's mask group. The cache budget
     * is one eighth of the maximum heap in kilobytes: a 256 MB heap is 262144 KB, which gives
     * 32768 KB of decoded frames.
     */
    private void initGroup() {

        Bitmap bgBitmap = getBgBitmap(mConfig);

        // 背景を読み込む
        if(bgBitmap != null) {
            mBgTexture = OpenGlUtils.loadTexture(bgBitmap, -1, true);
        }
        else {
            mBgTexture = -1;
        }

        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Units must match cacheSize, both in kilobytes; a 100x100 ARGB_8888 frame is
                // 40000 bytes and counts as 39.
                return bitmap.getByteCount() / 1024;
            }
        };

        if(mConfig != null) {
            mConfig.initMaskGroup();
        }
    }

    /**
     * Decodes the config's mask image and crops it to the vertical 4:3 centre unless noCrop is
     * set. It falls back to a 1x1 transparent bitmap, so callers always get a bitmap, and a
     * missing or unreadable mask blends as fully transparent.
     */
    private Bitmap getMaskBitmap(PosterWowConfig config, boolean noCrop) {

        Bitmap bitmap = null;
        if(config != null) {
            if(mConfig.getMask() != null) {
                bitmap = decodeBitmapFromPath(mConfig.getMaskPath());
            }
        }

        if(noCrop == false) {
            bitmap = getCropBitmap4_3(bitmap);
        }

        if(bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        return bitmap;
    }


    /**
     * Redraws every animated mask sprite into the mask group framebuffer, which is first cleared
     * to transparent so frames don't pile up. Sprites and face bean items are matched by index, so
     * both lists for the same aspect need the same length and order.
     */
    private void drawMaskBitmap(PosterWowConfig config, boolean is16_9) {
        if(config == null) {
            return;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mMaskGroupFramebuffer);
        // 画面クリア
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // マスクのsprite一覧
        List<Sprite2d> spriteList = config.getMaskSpriteList(is16_9);

        for(int i = 0; i < spriteList.size(); i ++) {
            Sprite2d sprite2d = spriteList.get(i);
            FaceBean.Item item = config.getMaskFaceBean(is16_9).itemList.get(i);

            // Set only once, on the first mask sprite ever drawn, so all items' animations share
            // one start time.
            if(firstFrameTime <= 0) {
                firstFrameTime = SystemClock.uptimeMillis();
            }
            // 現在のフレーム数を更新、表示するフレーム数を決める
            updateFrameIndex(item);

            // Comes from mBitmapCache when possible; a missing file leaves the sprite as it was
            // for this frame.
            Bitmap frameBitmap = loadBitMapFromSdcard(item.folderName, item.currentFrame, config.getStickerId());
            if (frameBitmap != null) {
                // 上下反転せずにtextureを読み込む
                sprite2d.setTexture(GlUtil.loadTextureNoFlip(frameBitmap, sprite2d.getTexture(), false));
                item.lastFrame = item.currentFrame;

                // With a valid texture, items marked singleton are uploaded but not drawn; a -1
                // texture result draws whatever the singleton value.
                if (sprite2d.getTexture() != -1) {
                    // singletonでない場合だけ描く
                    if(item.singleton == 0) {
                        drawSprite(sprite2d, getDrawerInfo(item, frameBitmap.getWidth(), frameBitmap.getHeight()));
                    }
                }
                else {
                    drawSprite(sprite2d, getDrawerInfo(item, frameBitmap.getWidth(), frameBitmap.getHeight()));
                }
            }
        }

    }



    /**
     * A colour string wins over an image path. The colour is hex with an optional 0x prefix, and
     * alpha is forced opaque: "0x3366CC" parses to 0x3366CC and becomes 0xFF3366CC. A value that
     * does not parse as an int, such as eight hex digits above 7FFFFFFF, throws, is swallowed, and
     * leaves no background.
     */
    private Bitmap getBgBitmap(PosterWowConfig config) {
        Bitmap bitmap = null;

        if(config != null) {
            // 背景色
            if(config.getBackground() != null) {
                String bgColor = mConfig.getBackground().getColor();
                if(!TextUtils.isEmpty(bgColor)) {
                    try {
                        int color = Integer.parseInt(bgColor.replace("0x", ""), 16) | 0xff000000;
                        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(color);
                    }
                    catch (Exception ex) {

                    }
                } // 画像
                else if (!TextUtils.isEmpty(mConfig.getBackgroundPath())) {
                    bitmap = decodeBitmapFromPath(mConfig.getBackgroundPath());
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns null for an empty path or a failed decode; out-of-memory is caught and logged along
     * with exceptions rather than propagating.
     */
    private Bitmap decodeBitmapFromPath(String path) {
        if(TextUtils.isEmpty(path)) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path);
        }
        catch (Exception | OutOfMemoryError ex) {
            CrashlyticsUtils.logException(ex);
        }

        return bitmap;
    }
    /**
     * Pass the width and height to each filter
     *
     * @param width  The new width
     * @param height The new height
     */

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Framebuffers are sized before the helper and config get the sizes. Both read
        // mSurfaceWidth, mSurfaceHeight and mIs16_9 from the last setControlParameter call.
        mOutputWidth = width;
        mOutputHeight = height;

        int size = mFilters.size();
        for (int i = 0; i < size; i++) {
            mFilters.get(i).onOutputSizeChanged(mOutputWidth, mOutputHeight);
        }

        // preview用bufferを初期化
        prepareWowFrameBuffer(width, height);

        if(mPreviewHelper != null) {
            mPreviewHelper.onOutputSizeChanged(mSurfaceWidth, mSurfaceHeight, width, height);
        }

        mFilterWidth = width;
        mFilterHeight = height;

        if(mConfig != null) {
            mConfig.setFilterSize(mIs16_9, mSurfaceWidth, mSurfaceHeight, width, height);

            // Sticker framebuffers exist only for configs that use them. If preparation throws,
            // the failure is logged and the previous ids are kept, -1 on first use.
            if(mConfig.hasGlobalSticker()) {
                try {
                    int[] frame = GlUtil.prepareFrameBuffer(mFilterWidth, mFilterHeight, mGlobalStickerFramebuffer, mGlobalStickerTexture);
                    mGlobalStickerFramebuffer = frame[0];
                    mGlobalStickerTexture = frame[1];
                }
                catch (RuntimeException ex) {
                    AppLog.debug("Cannot prepare global sticker framebuffer!!!");
                }
            }

            if(mConfig.hasLocalSticker()) {
                try {
                    int[] frame = GlUtil.prepareFrameBuffer(mFilterWidth, mFilterHeight, mLocalStickerFramebuffer, mLocalStickerTexture);
                    mLocalStickerFramebuffer = frame[0];
                    mLocalStickerTexture = frame[1];
                }
                catch (RuntimeException ex) {
                    AppLog.debug("Cannot prepare local sticker framebuffer!!!");
                }
            }

            // The mask group framebuffer is prepared for every config, since setMaskGroupTexture
            // draws into it whenever mask sprites exist.
            try {
                int[] frame = GlUtil.prepareFrameBuffer(mFilterWidth, mFilterHeight, mMaskGroupFramebuffer, mMaskGroupTexture);
                mMaskGroupFramebuffer = frame[0];
                mMaskGroupTexture = frame[1];
            }
            catch (RuntimeException ex) {
                AppLog.debug("Cannot prepare framebuffer for mask!!!");
            }
        }

        // With an identity MVP, the sticker passes copy the input texture unchanged across the
        // whole framebuffer.
        Matrix.setIdentityM(mMvpMatrix, 0);

        if(mMatrixFilter != null) {
            // 出力textureを切り取る領域を設定する
            if(width != 0 && height != 0) {
                Region region = new Region();
                Region cutRegion = new Region();

                float fwidth  = (float) width;
                float fheight = (float) height;
                region.set(0, 0, fwidth, fheight);

                // 16:9の比率に合わない場合
                if(PosterWowUtils.ratioNotMathFor16_9(mIs16_9, fwidth, fheight)) {
                    cutRegion.set(0, 0, (float)mSurfaceWidth, (float)mSurfaceHeight);
                }
                else {
                    if(mIs16_9) {
                        cutRegion.set(0, (height - mSurfaceHeight) / 2, (float)mSurfaceWidth, fheight);
                    }
                    else {
                        cutRegion.set(0, 0, (float)mSurfaceWidth, fheight);
                    }
                }

                // 変換とtexture切り取る
                mMatrixFilter.cutRegionTo(region, cutRegion);
            }
        }

        // scaleType 0 reloads the static mask on every size change, while other types load it only
        // once. scaleType 1 never crops; other types crop to 4:3 only outside 16:9 mode, because
        // mIs16_9 is passed as noCrop.
        boolean corpFromConfig = mConfig.getScaleType() == 0;
        if(mSetFirstMask || corpFromConfig) {
            Bitmap mask = null;
            if(mConfig.getScaleType() == 1) {
                mask = getMaskBitmap(mConfig, true);
            }
            else {
                mask = getMaskBitmap(mConfig, mIs16_9);
            }

            // マスクtextureを読み込む
            if(mask != null) {
                mMaskTexture = OpenGlUtils.loadTexture(mask, -1, true);
                if(mMaskBlendFilter != null) {
                    mMaskBlendFilter.setTexture(mMaskTexture);
                    // Until setMaskGroupTexture runs with mask sprites, this static mask is what
                    // the final blend uses.
                    haveSet = false;
                }
            }
            mSetFirstMask = false;
        }
    }

    // 画面表示bufferと混合bufferを初期化
    private void prepareWowFrameBuffer(int width, int height) {
        // Passes the current ids in and stores the returned pair. If one buffer throws, the rest
        // of both loops is skipped and those buffers keep their old ids.
        try {
            for(int i = 0; i < WOW_PREVIEW_BUFFER_SIZE; i ++) {
                int[] frame = GlUtil.prepareFrameBuffer(width, height, mWowPreviewFrameBuffers[i], mWowPreviewFrameBufferTextures[i]);
                mWowPreviewFrameBuffers[i] = frame[0];
                mWowPreviewFrameBufferTextures[i] = frame[1];
            }
            for(int i = 0; i < WOW_BLENDING_BUFFER_SIZE; i ++) {
                int[] frame = GlUtil.prepareFrameBuffer(width, height, mWowBlendingFrameBuffers[i], mWowBlendingFrameBufferTextures[i]);
                mWowBlendingFrameBuffers[i] = frame[0];
                mWowBlendingFrameBufferTextures[i] = frame[1];
            }
        }
        catch (RuntimeException ex) {
            AppLog.debug("Cannot prepare global sticker framebuffer!!!");
        }
    }

    // リリースbuffer
    private void destroyWowFrameBuffer() {
        // Each array is nulled after its deletion, so a second call deletes nothing.
        if (mWowPreviewFrameBufferTextures != null) {
            GLES20.glDeleteTextures(mWowPreviewFrameBufferTextures.length, mWowPreviewFrameBufferTextures, 0);
            mWowPreviewFrameBufferTextures = null;
        }
        if (mWowPreviewFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(mWowPreviewFrameBuffers.length, mWowPreviewFrameBuffers, 0);
            mWowPreviewFrameBuffers = null;
        }

        if (mWowBlendingFrameBufferTextures != null) {
            GLES20.glDeleteTextures(mWowBlendingFrameBufferTextures.length, mWowBlendingFrameBufferTextures, 0);
            mWowBlendingFrameBufferTextures = null;
        }
        if (mWowBlendingFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(mWowBlendingFrameBuffers.length, mWowBlendingFrameBuffers, 0);
            mWowBlendingFrameBuffers = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the filters' own resources first, then the offscreen framebuffers and the
        // textures this group created.
        super.onDestroy();
        GlUtil.releaseFrameBuffer(mGlobalStickerFramebuffer, mGlobalStickerTexture);
        GlUtil.releaseFrameBuffer(mLocalStickerFramebuffer, mLocalStickerTexture);
        GlUtil.releaseFrameBuffer(mMaskGroupFramebuffer, mMaskGroupTexture);
        // The mask texture has no framebuffer of its own, so 0 goes in that position.
        GlUtil.releaseFrameBuffer(0, mMaskTexture);
        destroyWowFrameBuffer();
        if(mPreviewHelper != null) {
            mPreviewHelper.onDestroy();
        }

    }


    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {

        // Pending tasks run before the initialization check. The binding is read after them and
        // becomes this frame's final destination.
        runPendingOnDrawTasks();
        int[] bound = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        mTargetFramebuffer = bound[0];

        if (!isInitialized()) {
            return;
        }

        // Holds the frame input, replaced by the global sticker texture when that pass runs;
        // type-0 preview filters read this rather than the chained result.
        int previousTexture = textureId;

        // step 1, 全体の顔スタンプを先に描く
        if(mFaceLayer != null && mConfig != null && mConfig.hasGlobalSticker()) {
            String previewName = mConfig.getGlobalStickerName();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mGlobalStickerFramebuffer);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            mFullScreen.drawFrame(previousTexture, mMvpMatrix);
            mFaceLayer.onDraw(mGlobalStickerFramebuffer, previewName);
            previousTexture = mGlobalStickerTexture;
        }

        if (mMergedFilters != null) {
            // step2, マスクtextureを描く
            setMaskGroupTexture();
            int size = mMergedFilters.size();
            int previousTexID = previousTexture;
            // Toggles between 0 and 1 after each type-2 blend, which picks the blending
            // framebuffer to write.
            int blendCount = 0;
            // The first type-2 blend uses the background texture as its base; later ones use the
            // previous blend's output.
            boolean firstMask = true;

            for (int i = 0; i < size; i++) {
                GPUImageFilter filter = mMergedFilters.get(i);
                boolean isNotLast = i < size - 1;

                int filterType = getFilterType(size, i);
                // filterのtypeに応じてframebufferを選ぶ
                int framebuffer = bindFrameFramebuffer(filter, blendCount, filterType);

                // マスクと画像を混合処理する
                if(filterType == TYPE_FINAL_MASK_BLEND) {
                    // previousTexID is the last intermediate result; the mask texture on this
                    // filter was set by setMaskGroupTexture or onOutputSizeChanged.
                    filter.onDraw(previousTexID, mGLCubeBuffer, mGLTextureBuffer);
                }

                // マトリックスfilter
                else if(filterType == TYPE_FINAL_MATRIX) {
                    // The only pass written to mTargetFramebuffer, and it applies the crop region
                    // set in onOutputSizeChanged.
                    filter.onDraw(previousTexID, mGLCubeBuffer, mGLTextureBuffer);
                }

                else {
                    // 表示filter、元のtextureから描く
                    if (filterType == 0) {
                        // Type-0 filters start from the frame input, so each one reads the same
                        // source rather than the previous filter's output.
                        Preview preview = ((PgGPUImageCropFilter)filter).getPreview();
                        // 部分スタンプがある場合
                        if (filter instanceof PgGPUImageCropFilter && preview != null && preview.getStickerName() != null && !preview.getStickerName().isEmpty()) {
                            // step 1, 部分スタンプを描く
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mLocalStickerFramebuffer);
                            GLES20.glClearColor(0, 0, 0, 0);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                            // Copies the frame input into the local sticker framebuffer, and the
                            // face layer draws this preview's sticker over it.
                            mFullScreen.drawFrame(previousTexture, mMvpMatrix);
                            mFaceLayer.onDraw(mLocalStickerFramebuffer, preview.getStickerName());

                            // step 2, スタンプを描いたtextureをfilterに渡す
                            framebuffer = bindFrameFramebuffer(filter, blendCount, filterType);
                            // bindFrameFramebuffer is called a second time because the sticker
                            // pass changed the binding; the filter then reads the sticker texture.
                            filter.onDraw(mLocalStickerTexture, cubeBuffer, textureBuffer);

                        } else {
                            filter.onDraw(previousTexture, cubeBuffer, textureBuffer);
                        }
                    }
                    else if (filterType == 1 || filterType == 11 || filterType == 12){
                        // Types 1, 11 and 12 read the chained result; type 11 still writes to
                        // preview slot 0 and type 12 to slot 1.
                        filter.onDraw(previousTexID, mGLCubeBuffer, mGLTextureBuffer);
                    }
                    // 混合filter
                    else if (filterType == 2) {
                        if(filter instanceof GPUImageOffsetNormalBlendFilter) {
                            if (firstMask) {
                                filter.onDraw(mBgTexture, mGLCubeBuffer, mGLTextureBuffer);
                                firstMask = false;
                            } else {
                                // Blends alternate buffers. With blendCount 1, the write goes to
                                // blending buffer 1 and the base read here is texture 0, the
                                // previous blend's output, so no pass samples the buffer it
                                // writes.
                                filter.onDraw(blendCount % 2 == 1 ? mWowBlendingFrameBufferTextures[0] : mWowBlendingFrameBufferTextures[1], mGLCubeBuffer, mGLTextureBuffer);
                            }
                            ((GPUImageOffsetNormalBlendFilter) filter).setTexture(previousTexID);
                        }

                        // Kept at 0 or 1 so the parity checks here and in bindFrameFramebuffer
                        // alternate buffers.
                        blendCount += 1;
                        blendCount %= 2;
                    }
                    // その他のfilter
                    else {
                        // Types not listed get framebuffer -1 from bindFrameFramebuffer.
                        filter.onDraw(previousTexID, mGLCubeBuffer, mGLTextureBuffer);
                    }
                }

                // 最後でなければ、このfilterの結果を次のfilterの入力にする
                if (isNotLast) {
                    // Restores the caller's framebuffer, then hands this pass's texture to the
                    // next filter; a framebuffer with no matching texture gives -1.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFramebuffer);
                    previousTexID = getPreviousTextId(framebuffer);

                    if (i == 0 && isCameraRender) {

                        // Records the source texture of the first filter, not its output.
                        mSrcTexId = previousTexture;
                    }

                }
            }
        }
    }

    private int getFilterType(int size, int i) {
        // Indices are positions in the merged list. With 6 filters, index 4 is the mask blend,
        // index 5 the matrix pass, and indices 0 to 3 are typed by the preview helper; without a
        // helper they are -1.
        if(i == size - 2) {
            return TYPE_FINAL_MASK_BLEND;
        }
        else if(i == size - 1) {
            return TYPE_FINAL_MATRIX;
        }

        // その他はhelperからtypeを取得
        if(mPreviewHelper != null) {
            return mPreviewHelper.getFilterType(i);
        }

        return -1;
    }

    private int bindFrameFramebuffer(GPUImageFilter filter, int blendCount, int filterType) {
        // Binds and clears a filter's destination. Types 0 and 11 share preview slot 0 and types 1
        // and 12 share slot 1. Type 2 and the mask blend use the blending buffer chosen by
        // blendCount parity, and the matrix pass uses the caller's framebuffer. Any other type
        // leaves framebuffer -1.
        int framebuffer = -1;

        // マスク混合
        if(filterType == TYPE_FINAL_MASK_BLEND) {
            framebuffer = (blendCount % 2 == 0 ? mWowBlendingFrameBuffers[0] : mWowBlendingFrameBuffers[1]);
        }
        else if(filterType == TYPE_FINAL_MATRIX) {
            framebuffer = mTargetFramebuffer;
        }
        else {
            if(filterType == 0 || filterType == 11) {
                framebuffer = mWowPreviewFrameBuffers[0];
            }
            else if(filterType == 1 || filterType == 12) {
                framebuffer = mWowPreviewFrameBuffers[1];
            }
            else if(filterType == 2) {
                framebuffer = (blendCount % 2 == 0 ? mWowBlendingFrameBuffers[0] : mWowBlendingFrameBuffers[1]);
            }
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // 書き込み前にクリア
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        return framebuffer;
    }

    private int getPreviousTextId(int framebuffer) {
        // Maps a framebuffer id back to its colour texture; mTargetFramebuffer and -1 have no
        // entry and give -1.
        int previousTexID = -1;

        if (framebuffer == mWowPreviewFrameBuffers[0]) {

            previousTexID = mWowPreviewFrameBufferTextures[0];
        } else if (framebuffer == mWowPreviewFrameBuffers[1]) {

            previousTexID = mWowPreviewFrameBufferTextures[1];
        }
        else if (framebuffer == mWowBlendingFrameBuffers[0]) {
            previousTexID = mWowBlendingFrameBufferTextures[0];
        }
        else if (framebuffer == mWowBlendingFrameBuffers[1]) {
            previousTexID = mWowBlendingFrameBufferTextures[1];

        }

        return previousTexID;
    }

    private void setMaskGroupTexture() {

        // Only configs with mask sprites for the current aspect use the mask group texture;
        // otherwise the static mask from onOutputSizeChanged stays on the blend filter.
        if(mConfig != null && mConfig.getMaskSpriteList(mIs16_9) != null && mConfig.getMaskSpriteList(mIs16_9).size() > 0) {
            drawMaskBitmap(mConfig, mIs16_9);
            // The mask blend's texture is switched to the sprite-drawn mask group once. A later
            // reload of the static mask in onOutputSizeChanged clears haveSet, so it is switched
            // back here on the next frame.
            if(mMaskBlendFilter != null && !haveSet) {
                haveSet = true;
                mMaskBlendFilter.setTexture(mMaskGroupTexture);
            }
        }

    }

    /**
     * 制御パラメータをsetする
     * @param angle 回転角度
     * @param isFrontCam フロントかどうか
     * @param surfaceWidth  スクリーン幅
     * @param surfaceHeight スクリーン高さ
     */
    public void setControlParameter(boolean is16_9, int angle, boolean isFrontCam, boolean isFlipHorizontal, boolean isFlipVertical, int surfaceWidth, int surfaceHeight) {

        // onOutputSizeChanged reads the surface size and aspect mode stored here, so this call has
        // to come first; the remaining flags go straight to the preview helper.
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
        mIs16_9 = is16_9;

        this.mAngle = angle;
        this.mIsFrontCam = isFrontCam;

        if(mPreviewHelper != null) {
            mPreviewHelper.setControlParameter(is16_9, angle, isFrontCam, isFlipHorizontal, isFlipVertical);
        }
    }


    // 縦方向の真ん中を3:4に切り取るbitmap
    private Bitmap getCropBitmap4_3(Bitmap srcBitmap) {
        // Keeps the full width and a height of width*4/3, centred vertically: 1080x1920 becomes
        // 1080x1440 starting at y = 240. The source must be at least that tall, or
        // Bitmap.createBitmap rejects the region.
        if(srcBitmap == null) {
            return null;
        }
        int w = srcBitmap.getWidth();
        float h = srcBitmap.getWidth() * 1.3333334f;

        int x = 0;
        int y = (int) ((srcBitmap.getHeight() - h) / 2);

        return Bitmap.createBitmap(srcBitmap, x, y, w, (int) h);
    }

    public void setFaceLayer(FaceLayer mFaceLayer, FullFrameRect mFullScreen) {
        // Null arguments are ignored and any earlier layer is kept; onDraw and drawSprite use both
        // once they are set.
        if(mFaceLayer == null || mFullScreen == null) {
            return;
        }

        this.mFaceLayer = mFaceLayer;
        this.mFullScreen = mFullScreen;
    }

    /**
     * Draw the sprite onto the Surface.
     *
     * @param sprite2d 描くsprite
     * @param drawerInfo   描く画像Info
     */
    void drawSprite(Sprite2d sprite2d, FaceLayer.DrawerInfo drawerInfo) {
        // Entries with an unknown alignScreen are marked invalid in getDrawerInfo and are skipped
        // here.
        if(drawerInfo == null || !drawerInfo.valid) {
            return;
        }

        sprite2d.setScale(drawerInfo.scaleX, drawerInfo.scaleY);
        sprite2d.setPosition(drawerInfo.centerX, drawerInfo.centerY);
        sprite2d.setRotation(drawerInfo.angle, drawerInfo.anglex, drawerInfo.angley, drawerInfo.xRotation, drawerInfo.yRotation);

        // The last draw argument is true only when an x or y rotation is present.
        if (drawerInfo.xRotation > 0 || drawerInfo.yRotation > 0) {
            sprite2d.draw(mFaceLayer.getTexture2dProgram(), mFaceLayer.getDisplayProjectionMatrix(), true);
        } else {
            sprite2d.draw(mFaceLayer.getTexture2dProgram(), mFaceLayer.getDisplayProjectionMatrix(), false);
        }
    }

    /**
     * alignScreenの位置とbaseScreenWidthに応じてサイズと位置を計算する
     * @param item 顔スタンプitem
     * @param picWidth 画像 width
     * @param picHeight 画像 height
     * @return itemの位置とサイズInfo
     */
    private FaceLayer.DrawerInfo getDrawerInfo(FaceBean.Item item, int picWidth, int picHeight) {
        // Worked example: 720x1280 output in 16:9 mode, baseScreenWidth 1080, a 300x200 frame,
        // scaleToScreen 1 and alignment "bottom" give scale 0.667, size 200x133.3 and centre (360,
        // 66.7) before offsets.
        FaceLayer.DrawerInfo drawerInfo = new FaceLayer.DrawerInfo();

        // 元テーマのスクリーン幅に対する拡大率
        float posterScaleX = (float) mFilterWidth /  item.baseScreenWidth;
        // The scale is uniform unless the output ratio fails the 16:9 check; then height is scaled
        // against a 16:9 base, so baseScreenWidth 1080 gives a base height of 1920.
        float posterScaleY = posterScaleX;

        // 16:9の比率に合わない場合、縦方向は16:9の高さを基準にする
        if(PosterWowUtils.ratioNotMathFor16_9(mIs16_9, mFilterWidth, mFilterHeight)) {
            float baseHeight =  item.baseScreenWidth * 16f / 9f;
            posterScaleY = (float) mFilterHeight /  baseHeight;
        }

        drawerInfo.scaleX = picWidth *  item.scaleToScreen * posterScaleX ;
        drawerInfo.scaleY = picHeight *  item.scaleToScreen  * posterScaleY;

        // The vertical range for anchoring; when the poster is cut it becomes the 16:9 height for
        // the width, so 720 gives 1280.
        int base = mFilterHeight;
        // posterを切り取る場合は幅から16:9の高さを基準にする
        boolean needCutPoster = mConfig.needCutPoster(mIs16_9);

        if(needCutPoster) {
            base = (int) (mFilterWidth * 16f / 9f) ;
        }

        // A null alignment becomes empty, because a switch on a null String throws; it then falls
        // to the invalid default.
        if(item.alignScreen == null) {
            item.alignScreen = "";
        }

        // y grows upward: top alignments sit half the scaled height below base, and bottom ones
        // half the height above 0.
        float x = 0;
        float y = 0;
        switch (item.alignScreen) {
            case "center":
                x = mFilterWidth/2;
                y = base / 2;
                break;
            case "top":
                x = mFilterWidth/2;
                y = base - picHeight * item.scaleToScreen * posterScaleY / 2;
                break;
            case "left_top":
                x = 0;
                y = base - picHeight * item.scaleToScreen * posterScaleY / 2;
                break;
            case "left":
                x = 0;
                y = base / 2;
                break;
            case "left_bottom":
                x = 0;
                y = picHeight * item.scaleToScreen * posterScaleY / 2;
                break;
            case "bottom":
                x = mFilterWidth/2;
                y = picHeight * item.scaleToScreen * posterScaleY / 2;
                break;
            case "right_bottom":
                x = (float) mFilterWidth;
                y = picHeight * item.scaleToScreen * posterScaleY / 2;
                break;
            case "right":
                x = (float) mFilterWidth;
                y = base / 2;
                break;
            case "right_top":
                x = (float) mFilterWidth ;
                y = base - picHeight  * item.scaleToScreen * posterScaleY / 2;
                break;
            default:
                // 不明な位置は描かない
                drawerInfo.valid = false;
                break;
        }

        // Offsets are in theme pixels and are scaled like the size.
        x = x + item.offsetScreenX * posterScaleX;
        y = y + item.offsetScreenY * posterScaleY;
        drawerInfo.centerX = x;
        drawerInfo.centerY = y;
        // Outside 16:9 with a cut poster, the centre moves down by mFilterWidth*2/9 computed in
        // integers, which is 160 for 720.
        if(mIs16_9) {
            drawerInfo.centerY = y;
        } else if(needCutPoster) {
            drawerInfo.centerY = y - (float) (mFilterWidth * 2 / 9);
        } else {
            drawerInfo.centerY = y;
        }

        return drawerInfo;
    }

    /**
     * Frames live at <sticker dir>/<stickerId>/<itemName>/<frameIndex>.png, so sticker 12, item
     * eye, frame 3 reads .../12/eye/3.png. The full path is the cache key, and a cached bitmap
     * that was recycled is decoded again and replaces its entry.
     */
    public Bitmap loadBitMapFromSdcard(String itemName, int frameIndex, int stickerId) {

        // 素材フォルダ
        String fileFolder = StoragePaths.getStickerDir();
        File dir = new File(fileFolder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String filePath = fileFolder + File.separator + stickerId + File.separator + itemName + File.separator + frameIndex + ".png";

        Bitmap bitmap = null;

        if(mBitmapCache != null) {
            bitmap = mBitmapCache.get(filePath);
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        // OOM memory over
        catch (OutOfMemoryError ex) {
            // Only out-of-memory is caught; the null result then leaves the cache unchanged and
            // the caller skips the frame.
            CrashlyticsUtils.logException(ex);
        }


        if (bitmap != null) {
            if(mBitmapCache!=null) {
                mBitmapCache.put(filePath, bitmap);
            }
        }

        return bitmap;
    }
    // 現在のフレーム数を更新、表示するフレーム数を決める
    private int updateFrameIndex(FaceBean.Item item) {
        // Picks the frame from the time elapsed since firstFrameTime. With frameDuration 40 ms and
        // 1000 ms elapsed the raw index is 25, which wraps to 5 for frameCount 10; with
        // animateLoop 2 it exceeds 20 and holds on frame 9. Single-frame or zero-duration items
        // stay on frame 0.
        int currentIndex = 0;
        long curTime = SystemClock.uptimeMillis();
        if (item.frameCount > 1 && item.frameDuration > 0) {
            currentIndex = (int) ((curTime - firstFrameTime) / item.frameDuration);

            // ループ回数を超えたら最後のフレームで止める
            if (item.animateLoop > 0 && currentIndex > item.frameCount * item.animateLoop) {
                currentIndex = item.frameCount - 1;
            } else {
                currentIndex %= item.frameCount;
            }
        }

        item.currentFrame = currentIndex;

        return currentIndex;
    }

}
