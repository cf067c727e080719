/*
 * Shows the camera preview and wires its controls to a CameraController2. The controller is
 * created once in onViewCreated when the camera permission is held. After that, onResume opens the
 * shared camera and resumes the controller, onPause pauses it and releases the camera, and
 * onDestroyView drops it. Sticker picks and the big-eye bar go through the controller. A taken
 * picture is saved to the cache, passed to CameraSaveTask and opened in
 * SelfieCamImageShowActivity, and the reportEvent overloads send CameraReport events filled from
 * the fragment arguments.
 */
package com.bravonex.imagelib.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravonex.baselib.gridlog.CameraReport;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;

/**
 * The camera tab: a GL preview of the camera driven by CameraController2 (MainPage.openCamera opens
 * it once the camera and storage permissions are granted). The camera icon takes the picture: the
 * view reads the next frame back, and the picture is saved and shown.
 */
public class CameraPreviewFragment extends Fragment implements CameraGLView.CameraStateCallback {
    private CameraGLView surfaceView;
    private View cameraIcon;
    private SeekBar bigEyeSeekBar;
    private FaceListView faceList;
    private CameraController2 controller;
    private StickerManager stickerManager;
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    /**
     * Sticker id as text, parsed to an int in refreshPanel; setStickerId replaces an empty id with
     * the default.
     */
    private String stickerId = "0";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.imagelib_fragment_camera_preview, container, false);
        surfaceView = root.findViewById(R.id.camera_preview_surface);
        cameraIcon = root.findViewById(R.id.camera_preview_icon);
        bigEyeSeekBar = root.findViewById(R.id.camera_preview_big_eye);
        faceList = root.findViewById(R.id.camera_preview_face_list);
        // The taken picture comes back through onPictureTaken.
        cameraIcon.setOnClickListener(v -> surfaceView.takePicture());
        faceList.setFragment(this);
        // A picked sticker is stored and applied at once; a non-numeric id leaves the preview as
        // it is.
        faceList.setListener(info -> {
            setStickerId(info.id);
            refreshPanel();
        });
        bigEyeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is divided by 100, so 50 sends 0.5; moves made before the controller
                // exists are ignored.
                if (controller != null) controller.setBigEye(progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        faceList.updateStickerCache();
        // Without the permission no controller is made here, and the controller-backed calls below
        // do nothing.
        if (hasCameraPermission()) setUpCamera();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void setUpCamera() {
        // Runs only once per view; a second call or a missing surface view is ignored.
        if (controller != null || surfaceView == null) return;
        controller = new CameraController2(requireContext());
        controller.attachView(surfaceView);
        controller.setPreviewHandler(previewHandler);
        controller.setReadyCallback(this);
        stickerManager = new StickerManager(requireActivity());
        // The configured local filter is applied before the first resume.
        stickerManager.applyLocalFilter(controller, CameraConfig.filterType);
        // Reports event 1 once the camera is set up.
        reportEvent((byte) 1);
    }

    private void startCamera() {
        if (controller == null) return;
        // The flag passed is true only when the configured filter type equals the default type.
        CameraController.getInstance().openCameraAsync(CameraConfig.filterType == CameraConfig.defaultType);
        controller.resume();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void onPause() {
        // The controller pauses before the shared camera is released.
        if (controller != null) {
            controller.pause(false);
            CameraController.getInstance().releaseCameraAsync();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // No controller.release() here: on the CameraGLView it is the capture (takePicture).
        controller = null;
        // Removing posted callbacks also cancels a pending opening of the picture screen.
        previewHandler.removeCallbacksAndMessages(null);
        faceList.clearPending();
        super.onDestroyView();
    }

    /** Height of the control area at the bottom, measured from the screen's bottom edge up to the camera icon. */
    public float getBottomHeight() {
        View root = getView();
        // Example: a root 1920 high with the icon at y 1700 gives 220; 0 before the view exists.
        return (root == null || cameraIcon == null) ? 0f : root.getHeight() - cameraIcon.getY();
    }

    public void setCameraIconVisibility(int visibility) {
        if (cameraIcon != null) cameraIcon.setVisibility(visibility);
    }

    public void setBigEyesSeekBarVisible(boolean visible) {
        if (bigEyeSeekBar != null) bigEyeSeekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showTimeLimitTip(FaceStickerInfo sticker) {
        // No toast when detached, without a sticker or without an end time.
        if (getContext() == null || sticker == null || TextUtils.isEmpty(sticker.limitEndTime)) return;
        Toast.makeText(getContext(), getString(R.string.camera_time_limit_tip, sticker.limitEndTime), Toast.LENGTH_SHORT).show();
    }

    public void setStickerId(String id) {
        stickerId = TextUtils.isEmpty(id) ? "0" : id;
    }

    /** Applies the current sticker to the preview. */
    public void refreshPanel() {
        if (stickerManager == null || controller == null) return;
        int id;
        try {
            // A non-numeric id ends the call without applying anything.
            id = Integer.parseInt(stickerId);
        } catch (NumberFormatException e) {
            return;
        }
        stickerManager.applySticker(id, null, true);
    }

    @Override
    public void onCameraReady() { }

    @Override
    public void onDrawFrame() { }

    @Override
    public void onError(Throwable error) {
        com.bravonex.baselib.util.AppLog.error("camera error", error);
    }

    /**
     * The frame read back on the render thread: written to the cache folder, saved into the photo
     * folder (CameraSaveTask, at the save sizes), scanned into the gallery, then shown on SelfieCamImageShowActivity.
     */
    @Override
    public void onPictureTaken(android.graphics.Bitmap bitmap) {
        android.app.Activity activity = getActivity();
        if (activity == null) return;
        // The source read from the arguments goes with the picture to saving and display.
        int source = CameraReport.readSource(getArguments());
        // Written as JPEG (quality 95 through saveBitmap) under a time-stamped name in the cache
        // folder; a null uri skips saving.
        android.net.Uri picture = com.bravonex.imagelib.bitmap.BitmapIo.saveBitmap(activity, bitmap, activity.getCacheDir().getPath(),
                "camera_" + System.currentTimeMillis() + ".jpg", android.graphics.Bitmap.CompressFormat.JPEG);
        com.bravonex.app.release.CameraSaveTask task = new com.bravonex.app.release.CameraSaveTask(activity, null,
                new com.bravonex.app.release.PhotoHandler(Looper.getMainLooper(), null), null, null, null);
        android.net.Uri saved = picture == null ? null : task.savePicture(picture.getPath(), source);
        if (saved != null) {
            task.scanMediaFile(activity, saved.getPath());
            // Posting to the main-looper handler moves the activity start off the thread that
            // delivered the frame; onDestroyView removes the post if it is still waiting.
            previewHandler.post(() -> com.bravonex.app.filter.selfiecam.SelfieCamImageShowActivity.start(activity, saved.getPath(), source));
        }
    }

    public void reportEvent(byte act) {
        // The overloads fill every field they don't take with 0.
        report(act, 0, 0, (byte) 0, 0, (byte) 0);
    }

    public void reportEvent(byte act, int tabId) {
        report(act, 0, tabId, (byte) 0, 0, (byte) 0);
    }

    public void reportEvent(byte act, int tabId, byte reddot) {
        report(act, 0, tabId, (byte) 0, 0, reddot);
    }

    public void reportEvent(byte act, byte downloadResult, int downloadTime, int wowId) {
        report(act, wowId, 0, downloadResult, downloadTime, (byte) 0);
    }

    private void report(byte act, int wowId, int tabId, byte downloadResult, int downloadTime, byte reddot) {
        Bundle args = getArguments();
        // Camera code: 1 for front, 2 otherwise.
        byte camera = (byte) (CameraController.getInstance().isFrontCamera() ? 1 : 2);
        // Filter id is 0 when the controller is gone or has no filter info.
        int filterId = (controller != null && controller.getFilterInfo() != null) ? controller.getFilterInfo().getFilterId() : 0;
        // The remaining fields come from the fragment arguments through CameraReport, plus 1 or 0
        // for network availability.
        new CameraReport(CameraReport.readSource(args), CameraReport.readEntry(args), act, camera,
                CameraReport.readTimer(args), CameraReport.readTouch(args), wowId, filterId,
                CameraReport.readEyeFaceBarChange(args), CameraReport.readEyeFaceBarYn(args),
                CameraReport.readDirection(args), CameraReport.readRatio(args), tabId, downloadResult,
                downloadTime, com.bravonex.baselib.network.NetworkUtils.isNetworkAvailable(getContext()) ? 1 : 0,
                reddot, 0, CameraReport.readBrightness(args), 0).report();
    }
}
