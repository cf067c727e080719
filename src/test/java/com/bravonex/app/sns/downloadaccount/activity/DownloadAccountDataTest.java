/*
 * Robolectric test of DownloadAccountDataActivity. A saved profile with uid 42 makes the user
 * signed in, and a dispatcher answers every request with the same profile JSON. After the download
 * button and a sign-in success broadcast, the test expects a request to /v1/user/profile/download.
 * It also expects a text file under the external Download folder holding only the response's
 * data.profile object. The shared server from EmailSignUpTest.Server is used, so its dispatcher is
 * replaced here instead of queuing responses.
 */
package com.bravonex.app.sns.downloadaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravonex.app.R;
import com.bravonex.app.sns.login.EmailSignUpTest;
import com.bravonex.baselib.sns.data.ProfileInfo;
import com.bravonex.cloudlib.sns.data.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Downloading my data after signing in again: the profile the server sends is saved under Download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAccountDataTest {
    @Test
    public void profileIsSavedAndShown() throws Exception {
        MockWebServer server = EmailSignUpTest.Server.get();
        ProfileInfo profile = new ProfileInfo();
        profile.setUid(42L);
        profile.setToken("tok");
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).saveProfile(profile);
        // Every read gets the profile: signing in also refreshes the purchases, which may read it too.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Code 0 marks success; only data.profile is expected in the saved file,
                // serialized as {"nickname":"Ann"}.
                return new MockResponse().setBody("{\"code\":0,\"data\":{\"profile\":{\"nickname\":\"Ann\"}}}");
            }
        });
        // Write permission is granted so the activity can save to external storage without a
        // runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<DownloadAccountDataActivity> controller = Robolectric.buildActivity(DownloadAccountDataActivity.class).setup();
        DownloadAccountDataActivity activity = controller.get();
        // The download button goes through signing in again first, which the broadcast below
        // completes.
        activity.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // What the sign-in fragment broadcasts once the user has signed in again.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_login_success"));
        shadowOf(Looper.getMainLooper()).idle();
        // Profile reads at /v1/user/profile are skipped until the download request; a 5-second
        // timeout returns null, which then fails at getPath.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        while (request != null && "/v1/user/profile".equals(request.getPath())) request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/v1/user/profile/download", request.getPath());
        View ready = activity.findViewById(R.id.data_download_ready);
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 seconds, for the response to be
        // handled on the main thread.
        for (int i = 0; i < 500 && ready.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, ready.getVisibility());
        // The file name is the application_name string followed by _profile.txt, in Download under
        // external storage.
        File saved = new File(Environment.getExternalStorageDirectory(),
                "Download/" + activity.getString(R.string.application_name) + "_profile.txt");
        assertEquals("{\"nickname\":\"Ann\"}", new String(Files.readAllBytes(saved.toPath())));
        // Reached only when every assertion passed.
        controller.destroy();
    }
}
