/*
 * Drives the camera face button. It picks its state at construction from CameraCapability, sets
 * the icon for that state, and reacts to taps by showing an install dialog or hiding the hint. The
 * state is one of HIDDEN, UPDATE or UNUPDATE, and setState applies the matching icon and
 * visibility. showFaceIcon later forces UNUPDATE and tells the listener. Every tap reaches
 * Listener.onFaceClick after any state-specific handling.
 */
package com.bravonex.imagelib.camera.capability;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.baselib.common.InstallHelper;
import com.bravonex.imagelib.R;

public class FaceButtonController implements View.OnClickListener{
    private View container;
    ImageView faceImage;
    TextView hintText;
    Listener listener;
    /**
     * Starts as HIDDEN; init sets the state again on every path.
     */
    private int state = HIDDEN;
    private boolean updateAvailable = false;
    private boolean faceUpdate = false;
    /**
     * True until the one-time auto-show runs or autoOpen cancels it.
     */
    private boolean autoShowPending = true;
    private boolean userDismissed = false;

    Activity activity;

    boolean autoOpen = false;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public FaceButtonController(Activity activity, View container, TextView hintText, boolean autoOpen){
        this.container = container;
        faceImage = container.findViewById(R.id.roidapp_imagelib_camera_face_image);
        this.hintText = hintText;
        this.activity = activity;
        this.autoOpen = autoOpen;
        init();
    }

    private void init(){
        container.setOnClickListener(this);

        // Checks run in priority order. Without face detection the button is hidden, multi-face
        // support shows the update icon, and recognition support shows the normal icon. Since
        // CameraCapability returns false for both of the latter checks, init ends in HIDDEN here
        // until showFaceIcon is called.
        if(!CameraCapability.getInstance().isFaceDetectSupported()){
            setState(HIDDEN);
            return;
        }

        faceUpdate = CameraCapability.getInstance().isMultiFaceSupported();
        if(faceUpdate){
            setState(UPDATE);
            return;
        }

        updateAvailable = CameraCapability.getInstance().isFaceRecognitionSupported();
        if(updateAvailable){
            setState(UNUPDATE);

            // When the button is not opened automatically, the auto-show hook runs now; otherwise
            // it is marked done so that showFaceIcon skips it.
            if(!autoOpen){
                onFaceAutoShow();
            } else {
                autoShowPending = false;
            }
            return;
        }

        setState(HIDDEN);
    }

    public void setState(int state){
        this.state = state;
        // HIDDEN hides only the image and leaves the container's visibility unchanged; the other
        // two states show both image and container.
        switch (getState()){
            case HIDDEN:
                faceImage.setVisibility(View.INVISIBLE);
                break;
            case UPDATE: // 需要更新
                faceImage.setImageResource(R.drawable.imagelib_face_update);
                faceImage.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                break;
            case UNUPDATE: // 正常点击人脸按钮
                faceImage.setImageResource(R.drawable.ic_live_effects);
                faceImage.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
                break;

        }
    }

    public void showUpdateDialog() {  // 显示“更新”的提示框
        // Without an activity no dialog can be built, so the call does nothing.
        if (activity == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.roidapp_imagelib_new_version);
        dialog.setMessage(R.string.roidapp_imagelib_new_version_message);
        dialog.setNegativeButton(R.string.base_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(R.string.base_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The install button hands off to InstallHelper.install.
                InstallHelper.install();
            }
        });

        dialog.show();


    }

    @Override
    public void onClick(View v) {
        // State handling applies only when the tapped view has the face button id; taps on any
        // other view go straight to onFaceClick.
        if(R.id.roidapp_imagelib_camera_face_btn == v.getId()) {
            switch (getState()) {
                case HIDDEN:
                    break;
                case UPDATE: // 更新
                    // 显示更新提示框
                    showUpdateDialog();
                    break;
                case UNUPDATE: // 没有更新，点开
                    if(listener != null) listener.onHintChanged(false);
                    // In UNUPDATE, the listener hears onHintChanged(false) first, and the hint is
                    // hidden only if it is currently shown.
                    if(hintText != null && hintText.isShown()) {
                        hintText.setVisibility(View.INVISIBLE);
                        userDismissed = false;
                    }
                    break;

            }

        }

        if(listener != null) listener.onFaceClick(v);

    }

    /**
     * 提示消失
     */
    public void notifyHintDismissed(){
        if(listener != null) listener.onHintChanged(true);
    }

    /**
     * These values serve as the switch labels in setState and onClick.
     */
    public static final int HIDDEN = 4; // 隐藏
    public static final int UPDATE = 3;// 需要更新
    public static final int UNUPDATE = 1; // 不需要更新

    /**
     * 显示人脸按钮
     */
    public void showFaceIcon() {
        // Runs the auto-show hook at most once, and not once userDismissed is set.
        if(autoShowPending && !userDismissed) {
            onFaceAutoShow();
            autoShowPending = false;
        }
        setState(UNUPDATE);
        if(listener != null) listener.onStateChanged();
    }

    /**
     * Has no body here; it is public and not final, so a subclass may override it.
     */
    public void onFaceAutoShow(){ }

    /**
     * Callbacks: onStateChanged after showFaceIcon, onFaceClick on every tap, and onHintChanged
     * with true from notifyHintDismissed or false on a tap in UNUPDATE.
     */
    public interface Listener{
        void onStateChanged();
        void onFaceClick(View v);
        void onHintChanged(boolean shown);
    }
}
