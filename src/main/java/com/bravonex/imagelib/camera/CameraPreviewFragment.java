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

/** The camera tab: a GL preview of the camera driven by CameraController2, opened once the camera permission is granted. */
public class CameraPreviewFragment extends Fragment {
    private static final int REQUEST_CAMERA = 1001;
    private CameraGLSurfaceView surfaceView;
    private View cameraIcon;
    private SeekBar bigEyeSeekBar;
    private FaceListView faceList;
    private CameraController2 controller;
    private StickerManager stickerManager;
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    private String stickerId = "0";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.imagelib_fragment_camera_preview, container, false);
        surfaceView = root.findViewById(R.id.camera_preview_surface);
        cameraIcon = root.findViewById(R.id.camera_preview_icon);
        bigEyeSeekBar = root.findViewById(R.id.camera_preview_big_eye);
        faceList = root.findViewById(R.id.camera_preview_face_list);
        faceList.setFragment(this);
        faceList.setListener(info -> {
            setStickerId(info.id);
            refreshPanel();
        });
        bigEyeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
        if (hasCameraPermission()) {
            setUpCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setUpCamera();
            if (isResumed()) startCamera();
        } else {
            reportEvent((byte) 2);
        }
    }

    private void setUpCamera() {
        if (controller != null || surfaceView == null) return;
        controller = new CameraController2(requireContext());
        controller.attachView(surfaceView);
        controller.setPreviewHandler(previewHandler);
        stickerManager = new StickerManager(requireActivity());
        stickerManager.applyLocalFilter(controller, CameraConfig.filterType);
        reportEvent((byte) 1);
    }

    private void startCamera() {
        if (controller == null) return;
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
        if (controller != null) {
            controller.pause(false);
            CameraController.getInstance().releaseCameraAsync();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (controller != null) {
            controller.release();
            controller = null;
        }
        previewHandler.removeCallbacksAndMessages(null);
        faceList.clearPending();
        super.onDestroyView();
    }

    /** Height of the control area at the bottom, measured from the screen's bottom edge up to the camera icon. */
    public float getBottomHeight() {
        View root = getView();
        return (root == null || cameraIcon == null) ? 0f : root.getHeight() - cameraIcon.getY();
    }

    public void setCameraIconVisibility(int visibility) {
        if (cameraIcon != null) cameraIcon.setVisibility(visibility);
    }

    public void setBigEyesSeekBarVisible(boolean visible) {
        if (bigEyeSeekBar != null) bigEyeSeekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showTimeLimitTip(FaceStickerInfo sticker) {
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
            id = Integer.parseInt(stickerId);
        } catch (NumberFormatException e) {
            return;
        }
        stickerManager.applySticker(id, null, true);
    }

    public void reportEvent(byte act) {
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
        byte camera = (byte) (CameraController.getInstance().isFrontCamera() ? 1 : 2);
        int filterId = (controller != null && controller.getFilterInfo() != null) ? controller.getFilterInfo().getFilterId() : 0;
        new CameraReport(CameraReport.readSource(args), CameraReport.readEntry(args), act, camera,
                CameraReport.readTimer(args), CameraReport.readTouch(args), wowId, filterId,
                CameraReport.readEyeFaceBarChange(args), CameraReport.readEyeFaceBarYn(args),
                CameraReport.readDirection(args), CameraReport.readRatio(args), tabId, downloadResult,
                downloadTime, com.bravonex.baselib.network.NetworkUtils.isNetworkAvailable(getContext()) ? 1 : 0,
                reddot, 0, CameraReport.readBrightness(args), 0).report();
    }
}
