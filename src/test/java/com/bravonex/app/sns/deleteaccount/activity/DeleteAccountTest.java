/*
 * Robolectric tests of DeleteAccountActivity against the shared MockWebServer from
 * EmailSignUpTest.Server. Each test saves a profile with uid 42 and builds the activity. It then
 * either broadcasts a sign-in success and checks the DELETE request and what follows it, or clicks
 * through the sign-in choices directly. Because the server is shared with other test classes, each
 * test queues its own responses and skips stray earlier requests. waitFor and signedInAgain both
 * idle the main looper, so posted work and broadcast delivery run before the assertions.
 */
package com.bravonex.app.sns.deleteaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.sns.login.EmailLoginFragment;
import com.bravonex.app.sns.login.EmailSignUpTest;
import com.bravonex.baselib.common.SimpleFragmentActivity;
import com.bravonex.baselib.sns.data.ProfileInfo;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.cloudlib.sns.data.ProfileManager;
import com.bravonex.cloudlib.sns.login.LoginType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Deleting the account after signing in again, against a local account server. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {
    /**
     * Shared with other test classes; Server.get() drains its recorded requests and resets its
     * dispatcher, so each test enqueues its own responses.
     */
    private MockWebServer server;
    private ActivityController<DeleteAccountActivity> controller;
    private DeleteAccountActivity activity;

    @Before
    public void signedInAgainstLocalServer() throws Exception {
        // The profile is saved before the activity is built, so the activity starts with a current
        // profile; uid 42 comes back as the X-UniqueID header and as the uid that survives a
        // refused delete.
        server = EmailSignUpTest.Server.get();
        ProfileInfo profile = new ProfileInfo();
        profile.setUid(42L);
        profile.setToken("tok");
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).saveProfile(profile);
        controller = Robolectric.buildActivity(DeleteAccountActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Ends the activity's lifecycle after every test, failed ones included.
        controller.destroy();
    }

    /**
     * Polls up to 500 rounds, idling the main looper and sleeping 10 ms each, so results posted
     * from background threads get run; after about 5 seconds it gives up silently and leaves the
     * next assertion to fail.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What the sign-in fragment broadcasts once the user has signed in again. */
    private void signedInAgain() {
        // LocalBroadcastManager delivers through a handler on the main looper, so the idle that
        // follows is what makes the activity receive it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_login_success"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteSignsOutAndReturnsToMainPage() throws Exception {
        // Three code-0 bodies are queued, so the DELETE still gets a success even if up to two
        // other requests reach the server first; the queue dispatcher answers in arrival order.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        signedInAgain();
        // Waits up to 5 seconds; a null here fails at getMethod below rather than hanging.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // A profile read that an earlier test's profile screen started may reach the shared server first.
        while (request != null && "GET".equals(request.getMethod())) request = server.takeRequest(5, TimeUnit.SECONDS);
        // The delete is DELETE /v1/user/profile, identifying the user by the saved uid as the
        // string 42.
        assertEquals("DELETE", request.getMethod());
        assertEquals("/v1/user/profile", request.getPath());
        assertEquals("42", request.getHeader("X-UniqueID"));
        View deleted = activity.findViewById(R.id.delete_account_deleted_view);
        // The view turns visible only after the response is handled on the main thread, hence the
        // polling.
        waitFor(() -> deleted.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, deleted.getVisibility());
        // A successful delete also leaves no current profile.
        assertNull(ProfileManager.getInstance(activity).currentProfile());

        // OK starts MainPage; masking the flags checks FLAG_ACTIVITY_CLEAR_TASK alone, whatever
        // other flags are set.
        activity.findViewById(R.id.btn_ok).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void refusedDeleteKeepsTheAccountAndShowsTheError() throws Exception {
        // Only one response is queued; a non-zero code is what this test treats as a refusal.
        server.enqueue(new MockResponse().setBody("{\"code\":4001}"));
        signedInAgain();
        // Confirms a request reached the server before waiting on the error dialog.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        // ShadowDialog records the latest dialog shown in the sandbox; any dialog ends the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After a refusal the deleted view stays hidden and the profile with uid 42 remains
        // current.
        assertEquals(View.GONE, activity.findViewById(R.id.delete_account_deleted_view).getVisibility());
        assertEquals(42L, (long) ProfileManager.getInstance(activity).currentProfile().getUid());
    }

    @Test
    public void facebookSignInFailsWithTheErrorAndNothingIsDeleted() {
        // With Facebook as the stored login type, positive_btn leads to the sign-in choices, where
        // the Facebook button is clicked.
        SnsUtils.setLoginType(LoginType.Facebook.INSTANCE.getId());
        // The count is taken before any click, so the later equality proves that no request of any
        // kind was sent.
        int requests = server.getRequestCount();
        activity.findViewById(R.id.positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.explore_login_btn_fb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Failure here means no activity started, login state 0, no new request, the deleted view
        // hidden and a dialog showing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, SnsUtils.getLoginState());
        assertEquals(requests, server.getRequestCount());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_account_deleted_view).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emailRowOpensEmailSignInWithNoStoredLoginType() {
        // Login type 0 leaves no stored type; the email row must then start SimpleFragmentActivity
        // with EmailLoginFragment named in EXTRA_FRAGMENT.
        SnsUtils.setLoginType(0);
        EditorSaveTest.tap(activity.findViewById(R.id.positive_btn));
        EditorSaveTest.tap(activity.findViewById(R.id.login_email));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(EmailLoginFragment.class.getName(), next.getStringExtra(SimpleFragmentActivity.EXTRA_FRAGMENT));
    }

    /** A failed sign-in on the email page leaves the sign-in page open for another try. */
    @Test
    public void aFailedEmailSignInKeepsTheSignInPage() {
        SnsUtils.setLoginType(0);
        EditorSaveTest.tap(activity.findViewById(R.id.positive_btn));
        // The failure broadcast names the page it came from in extra_string_from_page, here
        // EmailLogin.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_login_failed").putExtra("extra_string_from_page", "EmailLogin"));
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment tagged SINGLE_LOGIN is still attached after the failure.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SINGLE_LOGIN"));
    }
}
