package com.bravonex.imagelib.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.imagelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewFragmentTest {
    @org.junit.After
    public void resetRx() { io.reactivex.plugins.RxJavaPlugins.reset(); }

    private CameraPreviewFragment start(boolean granted) {
        io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler(s -> io.reactivex.schedulers.Schedulers.trampoline());
        ActivityController<FragmentActivity> ac = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = ac.get();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        if (granted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraPreviewFragment f = new CameraPreviewFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    @Test
    public void opensPreviewWithPermissionAndTogglesCameraIcon() {
        CameraPreviewFragment f = start(true);
        assertTrue(f.requireView().findViewById(R.id.camera_preview_surface) instanceof CameraGLSurfaceView);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        FaceListView faces = f.requireView().findViewById(R.id.camera_preview_face_list);
        assertNotNull(faces.getViewPager().getAdapter());
        View icon = f.requireView().findViewById(R.id.camera_preview_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        f.setCameraIconVisibility(View.GONE);
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void withoutPermissionAsksForCamera() {
        CameraPreviewFragment f = start(false);
        String[] asked = shadowOf(f.requireActivity()).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
    }
}
