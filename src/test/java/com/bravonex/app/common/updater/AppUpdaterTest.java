package com.bravonex.app.common.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bravonex.app.MyProfileActivity;
import com.bravonex.app.R;
import com.bravonex.app.cmscn.CmsCnApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The update prompt from the profile's update row, and its last step: the downloaded APK goes to the system installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Test
    public void newerVersionOpensThePromptAndItsDownloadButtonStartsTheDownload() throws Exception {
        MockWebServer server = new MockWebServer();
        String apkUrl = server.url("/app_99.apk").toString();
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"version\":\"99.0\",\"url\":\"" + apkUrl
                + "\",\"md5\":\"00\"}}"));
        CmsCnApiService.baseUrl = server.url("/").toString();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        MyProfileActivity profile = controller.get();
        profile.findViewById(R.id.func_latest_version).performClick();
        DialogFragment prompt = null;
        for (int i = 0; i < 500 && prompt == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            prompt = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("AppUpdater");
        }
        assertTrue(server.takeRequest().getPath().endsWith("versionMap/updateInfo"));

        prompt.requireView().findViewById(R.id.download_button).performClick();
        DownloadManager downloads = profile.getSystemService(DownloadManager.class);
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        for (int i = 0; i < 500 && !enqueued.moveToFirst(); i++) {
            Thread.sleep(10);
            enqueued = downloads.query(new DownloadManager.Query());
        }
        assertEquals(apkUrl, enqueued.getString(enqueued.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals(View.VISIBLE, prompt.requireView().findViewById(R.id.card_layout_download).getVisibility());
        // Leaving the screen closes the prompt and cancels the download.
        controller.pause().stop();
        server.shutdown();
    }

    @Test
    public void downloadedApkOpensTheInstallerWithAUriItMayRead() throws Exception {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // As on a device, the app's external files (…/Android/data/PKG) lie under the external storage
        // root; FileProvider keeps the roots an earlier test resolved, so they are resolved afresh.
        File files = profile.getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppUpdater updater = new AppUpdater(profile);
        byte[] apk = "apk".getBytes(StandardCharsets.UTF_8);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) md5.append(String.format("%02x", b));
        DownloaderBridge.INSTANCE.download(updater, "https://example.invalid/app.apk", "2.0", md5.toString());
        // What the download manager would write at the destination it was given.
        Files.write(new File(files, "update_2.0.apk").toPath(), apk);

        assertTrue(updater.hasCachedApk());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Android 7+ refuses file:// Uris across apps (FileUriExposedException), and from Android 8 the
        // installer only takes an APK from an app that declares REQUEST_INSTALL_PACKAGES.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String[] declared = profile.getPackageManager()
                .getPackageInfo(profile.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(declared).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
        updater.cancelDownload();
    }

    @Test
    public void promptSavedWithTheScreenIsClosedWhenTheScreenIsRebuilt() {
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        UpdaterDialogFragment.Factory.create(new AppUpdater(controller.get()))
                .show(controller.get().getSupportFragmentManager(), "AppUpdater");
        shadowOf(Looper.getMainLooper()).idle();
        // Before Android 9 the screen's state is saved before onStop, with the prompt still in it.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();

        MyProfileActivity again = Robolectric.buildActivity(MyProfileActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("AppUpdater"));
    }
}
