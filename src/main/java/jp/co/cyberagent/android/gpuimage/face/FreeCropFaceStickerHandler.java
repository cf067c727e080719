/*
 * Draws one cropped bitmap as a sticker over detected faces. selectFaceBean reads a FaceBean
 * config from storage, loads the crop bitmap and builds one Sprite2d per config item. For each
 * frame, updateTexture adds a DrawerInfo per item to each face's drawerArrayList, and
 * onDrawProcess draws the sprites from those DrawerInfos by matching index. The selected FaceBean
 * is held in static state, so editing code can move, scale and rotate the first item and save it
 * through the static methods. Those static methods dereference selectedFB, so a selection must
 * already exist when they are called.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

public class FreeCropFaceStickerHandler extends FaceStickerBaseHandler {
    public static final String TYPE = "CameraFreeCrop";
    /**
     * When true, the offset is mapped through the rotation matrix. selectFaceBean sets it to true,
     * and updatePosition clears it.
     */
    private static boolean USE_FACESCALE_RATIO = false;
    private static FaceBean selectedFB = null;
    /**
     * Scales the bitmap width into the reference face width: a 500 px wide bitmap gives
     * baseFaceWidth 400.
     */
    private static double RATIO = 0.8;

    private Bitmap mCropBitmap;

    ArrayList<Sprite2d> spriteList;

    private int navigationBarHeight;

    @Override
    public void selectFaceBean(int position) {
        super.selectFaceBean(position);
        // Subtracted from the vertical position when the clip rect is built in
        // updateDrawerInfoForWowClip.
        navigationBarHeight = ScreenUtils.getNavigationBarHeight(TheApplication.getApplication().getBaseContext());
        try {
            Gson gson = new Gson();
            // Position 0 clears the selection, so validateFB fails and no sprites are built.
            if (position != 0) {
                USE_FACESCALE_RATIO = true;
                String defaultJson = getFaceJsonFromSdcardByFreeCrop(position, FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME);
                selectedFB = gson.fromJson(defaultJson, FaceBean.class);
                if (!TextUtils.isEmpty(iconPath)&&selectedFB!=null) {
                  mCropBitmap =  loadFreeCropBitmap(iconPath);
                  if (selectedFB.itemList!=null&&mCropBitmap!=null){
                      // Only the first item gets this reference width, so a face whose rect is 0.8
                      // times the bitmap width draws the bitmap at scaleToFace times its own size.
                      selectedFB.itemList.get(0).baseFaceWidth = (int)(mCropBitmap.getWidth() * RATIO);
                  }
                }
            } else {
                selectedFB = null;
            }
        } catch (Exception e) {
            // On a parse or load failure, the method returns before the sprites are rebuilt and
            // before firstFrameTime is reset.
            e.printStackTrace();
            selectedFB = null;
            return;
        }
        if (validateFB()) {
            // One sprite per item keeps spriteList indices aligned with itemList and with each
            // face's DrawerInfo list.
            spriteList = new ArrayList<>();
            for (int i = 0; i < selectedFB.itemList.size(); i++) {
                Sprite2d sprite2d = new Sprite2d(rectangleDrawable);
                spriteList.add(sprite2d);
            }
        }
        firstFrameTime = 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {


    }

    @Override
    boolean updateTexture(ArrayList<FaceLayer.DetectedFace> faceList, boolean isFrontCamera) {

        // With no faces the animation clock restarts, but the frame still counts as handled.
        if (faceList == null || faceList.size() <= 0) {
            firstFrameTime = 0;
            return true;
        }

        if (validateFB()) {

            // The clock is stamped only on the first frame that has both faces and a valid config.
            if (firstFrameTime <= 0) {
                firstFrameTime = SystemClock.uptimeMillis();
            }


            for (int i = 0; i < selectedFB.itemList.size(); i++) {
                FaceBean.Item item = selectedFB.itemList.get(i);
                updateFrameIndex(item);
                // Without a bitmap, frame indices still advance but no DrawerInfo is added.
                if (mCropBitmap != null) {
                    int itemWidth = mCropBitmap.getWidth();
                    int itemHeigth = mCropBitmap.getHeight();
                    for (FaceLayer.DetectedFace face : faceList) {
                        updateDrawerInfoForWowClip(item, face, itemWidth, itemHeigth, isFrontCamera);
                    }
                }
            }
            return true;
        } else {
           // The only false result comes from a missing or empty config.
           return false;
        }
    }

    @Override
    void onDrawProcess(int textureId, ArrayList<FaceLayer.DetectedFace> faceList) {
        if (faceList == null || faceList.size() <= 0) {
            return;
        }
        for (int spriteIndex = 0; spriteIndex < spriteList.size(); spriteIndex++) {
            Sprite2d sprite2d = spriteList.get(spriteIndex);
            FaceBean.Item item = selectedFB.itemList.get(spriteIndex);
            // The bitmap is uploaded again only when the item's frame index changes, and the
            // sprite's current texture id is passed along to the loader.
            if (item.currentFrame != item.lastFrame) {
                if (mCropBitmap == null) {
                    continue;
                }
                sprite2d.setTexture(GlUtil.loadTextureNoFlip(mCropBitmap, sprite2d.getTexture(), false));
                item.lastFrame = item.currentFrame;
            }

            // A texture id of -1 means nothing has been loaded yet, so nothing is drawn.
            if (sprite2d.getTexture() != -1) {
                if (item.singleton == 0) {
                    // Faces are drawn from last to first, and each face uses the DrawerInfo at
                    // this sprite's index.
                    for (int i = faceList.size() - 1; i >= 0; i--) {
                        FaceLayer.DetectedFace face = faceList.get(i);
                        List<FaceLayer.DrawerInfo> drawerInfos = face.drawerArrayList;
                        if (drawerInfos != null && drawerInfos.size() > 0) {
                            FaceLayer.DrawerInfo drawerInfo = drawerInfos.get(spriteIndex);
                            drawSprite(sprite2d, drawerInfo);
                        }
                    }
                } else {//单独控制的贴纸，只画第一张脸的
                    FaceLayer.DetectedFace face = faceList.get(0);
                    List<FaceLayer.DrawerInfo> drawerInfos = face.drawerArrayList;
                    if (drawerInfos != null && drawerInfos.size() > 0 && spriteIndex < drawerInfos.size()) {
                        FaceLayer.DrawerInfo drawerInfo = drawerInfos.get(spriteIndex);
                        drawSprite(sprite2d, drawerInfo);
                    }
                }

            }

        }
    }

    public static FaceBean getSelectedFB(){
        return selectedFB;
    }

    @Override
    boolean validateFB() {
        return selectedFB != null && selectedFB.itemList != null && selectedFB.itemList.size() > 0;
    }


    @Override
    void clearFaceBean() {
        if (spriteList != null) {
            spriteList.clear();
        }
        if (mCropBitmap != null && !mCropBitmap.isRecycled()) {
            mCropBitmap.recycle();
            mCropBitmap = null;
        }
    }

    public static void updatePosition(float offsetX,float offsetY){
        // Offsets are truncated to int, so 12.7 becomes 12.
        if (selectedFB.itemList != null) {
            USE_FACESCALE_RATIO = false;
            FaceBean.Item mItem = selectedFB.itemList.get(0);
            mItem.offsetAnchorX = (int)offsetX;
            mItem.offsetAnchorY = (int)offsetY;
        }
    }

    public static void updateScale(float scale){
        if (selectedFB.itemList != null) {
            FaceBean.Item mItem = selectedFB.itemList.get(0);
            // The scale multiplies the face-relative size computed in updateDrawerInfoForWowClip.
            mItem.scaleToFace = scale;
        }
    }

    public static void updateRotateAngle(float angle){
        if (selectedFB.itemList != null) {
            FaceBean.Item mItem = selectedFB.itemList.get(0);
            // Java's % keeps the sign, so -450 becomes -90 and 370 becomes 10.
            mItem.rotateAngle = angle % 360f ;
        }
    }

    /**
     * Only the first item is serialized. Wrapping it in brackets writes a one-element JSON array
     * into a folder named after cropSize.
     */
    public static void saveConfig(int cropSize){
        FaceBean.Item mItem = selectedFB.itemList.get(0);

        Gson gson = new Gson();
        String dateStr = gson.toJson(mItem);
        dateStr = "[" + dateStr + "]";
        String configPath = StoragePaths.getDefaultDir()+cropSize+"/"+FaceStickerConfig.CLOUD_DEFAULT_FILE_NAME;
        File configFile = new File(configPath);
        StoragePaths.writeString(dateStr, configFile,"UTF-8");
    }

    /**
     * Builds one DrawerInfo for this item and face and appends it to the face's drawerArrayList.
     * An item without anchor keypoints still gets an empty DrawerInfo, which keeps the indices
     * aligned.
     */
    private void updateDrawerInfoForWowClip(FaceBean.Item mItem, FaceLayer.DetectedFace detectedFace, int width, int height,
                                            boolean isFrontCameras) {
        FaceLayer.DrawerInfo drawerInfo = new FaceLayer.DrawerInfo();
        if (mItem.anchorToKeyPoint != null && mItem.anchorToKeyPoint.length > 0) {
            // The size follows the face width: a 200 px face with baseFaceWidth 400 gives a ratio
            // of 0.5, so a 500 px bitmap at scaleToFace 1 gets scaleX 250.
            float scaleRatio = detectedFace.faceRect.width() / mItem.baseFaceWidth;
            drawerInfo.scaleX = width * mItem.scaleToFace * scaleRatio;
            drawerInfo.scaleY = height * mItem.scaleToFace * scaleRatio;
            PointF[] keyPointArray = detectedFace.keyPointArray;

            PointF p1 = keyPointArray[35];
            PointF p2 = keyPointArray[40];
            double rotationAngle = getAngle(p1, p2);

            // The angle is offset by 90 in opposite directions for the two cameras: an angle of 30
            // becomes -60 on the front camera and 120 on the rear.
            if (isFrontCameras) {
                rotationAngle = rotationAngle - 90;
            } else {
                rotationAngle = (rotationAngle + 90) % 360;
            }

            float anchorX = 0;
            float anchorY = 0;
            // The anchor is the mean of the listed keypoints. Indices are remapped through
            // flippedKeyPoint for the front camera.
            for (int i = 0; i < mItem.anchorToKeyPoint.length; i++) {
                int anchorIndex = mItem.anchorToKeyPoint[i];
                if (isFrontCameras) {
                    anchorIndex = flippedKeyPoint[anchorIndex];
                }
                anchorX += keyPointArray[anchorIndex].x;
                anchorY += keyPointArray[anchorIndex].y;
            }
            anchorX = anchorX / mItem.anchorToKeyPoint.length;
            anchorY = anchorY / mItem.anchorToKeyPoint.length;

            float[] p = new float[2];
            faceMatrix.reset();
            faceMatrix.postTranslate(anchorX, anchorY);
            faceMatrix.setRotate((float) -rotationAngle);
            if (USE_FACESCALE_RATIO) {
                faceMatrix.mapPoints(p, new float[]{mItem.offsetAnchorX, mItem.offsetAnchorY});
            } else {
                faceMatrix.mapPoints(p, new float[]{mItem.offsetAnchorX, mItem.offsetAnchorY});
            }

            // The mapped offset is added to the keypoint average to give the sticker centre.
            anchorX += p[0];
            anchorY += p[1];

            drawerInfo.centerX = anchorX;
            drawerInfo.centerY = anchorY;

            float l = anchorX - drawerInfo.scaleX / 2;
            // The y value is flipped against the surface height, minus the navigation bar. With a
            // height of 2000, anchorY 600, a bar of 100 and scaleY 250, b is 1175 and t is 1425.
            float b = mGLSurfaceHeight - anchorY - navigationBarHeight - drawerInfo.scaleY / 2;
            float r = anchorX + drawerInfo.scaleX / 2;
            float t = mGLSurfaceHeight - anchorY - navigationBarHeight + drawerInfo.scaleY / 2;

            drawerInfo.wowClipRect = new RectF(l, b, r, t);
            // The user's rotation is added to the face angle, and the sum is negated for drawing.
            drawerInfo.angle = -((float) rotationAngle + mItem.rotateAngle);
        }

        // The list is created lazily, and each call appends to it.
        if (detectedFace.drawerArrayList == null) {
            detectedFace.drawerArrayList = new ArrayList<>();
        }

        detectedFace.drawerArrayList.add(drawerInfo);


    }

}
