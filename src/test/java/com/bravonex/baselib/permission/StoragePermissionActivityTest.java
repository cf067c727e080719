/*
 * Runs the storage permission screen under Robolectric and checks how it finishes. With the
 * permission already granted it finishes at once with result 10. When the user denies it, it
 * finishes with 11 and records that the permission has been asked before. A third test builds the
 * camera-and-storage gate and checks that every permission it requests appears in the app's
 * manifest.
 */
package com.bravonex.baselib.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void grantedPermissionFinishesWithResult10() {
        // Granting through the application's shadow before the activity is built means the check
        // made during setup already sees the permission, so no request is expected.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(STORAGE);
        StoragePermissionActivity activity = Robolectric.buildActivity(StoragePermissionActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(10, shadowOf(activity).getResultCode());
    }

    @Test
    public void deniedPermissionFinishesWithResult11AndIsNoLongerFirstRequest() {
        // Robolectric starts each test with a fresh application and preferences, so the flag
        // starts true. The assertion at the end therefore depends on the denial alone flipping it.
        assertTrue(PermissionUtils.isFirstRequest(STORAGE));
        ActivityController<StoragePermissionActivity> controller =
                Robolectric.buildActivity(StoragePermissionActivity.class).setup();
        StoragePermissionActivity activity = controller.get();
        // The shadow captures the activity's request instead of showing a dialog. The test replays
        // it by calling onRequestPermissionsResult itself with the same request code and a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(11, shadowOf(activity).getResultCode());
        assertFalse(PermissionUtils.isFirstRequest(STORAGE));
        // Reads the raw stored value to pin the storage format: the key is this prefix plus the
        // permission name in global_config, and the value is the text false.
        String stored = ApplicationProvider.getApplicationContext()
                .getSharedPreferences("global_config", Context.MODE_PRIVATE)
                .getString("permission_is_first_request_" + STORAGE, null);
        assertEquals("false", stored);
    }

    /** Android denies at once, with no dialog, a permission the manifest does not declare. */
    @Test
    public void permissionsTheGateAsksForAreDeclared() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // requestedPermissions holds the uses-permission entries of the manifest as Robolectric
        // loads it for the test application.
        List<String> declared = Arrays.asList(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        CameraAndStoragePermissionActivity gate =
                Robolectric.buildActivity(CameraAndStoragePermissionActivity.class).setup().get();
        // Only the last request is inspected, which is the one the gate makes during setup.
        for (String permission : shadowOf(gate).getLastRequestedPermission().requestedPermissions) {
            assertTrue(permission + " is not declared", declared.contains(permission));
        }
    }
}
