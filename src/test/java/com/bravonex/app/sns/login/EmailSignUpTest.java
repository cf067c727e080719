package com.bravonex.app.sns.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravonex.app.R;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.sns.models.SnsModel;
import com.bravonex.baselib.common.SimpleFragmentActivity;
import com.bravonex.baselib.sns.login.LoginAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

/** Email sign-up against a local account server, started the way the login screens open it. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {
    private MockWebServer server;
    private final List<Intent> results = new ArrayList<>();
    private ActivityController<SimpleFragmentActivity> controller;
    private SimpleFragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Server.get();
        IntentFilter filter = new IntentFilter("action_login_verify");
        filter.addAction("action_login_failed");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleFragmentActivity.class)
                .putExtra(SimpleFragmentActivity.EXTRA_FRAGMENT, EmailSignUpFragment.class.getName());
        controller = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void theLoginDialogsEmailSignUpButtonOpensSignUp() {
        NormalLoginDialogFragment.showLoginDialog(activity, new LoginAdapter() {}, "", 1L, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(NewLoginDialogFragment.class.getSimpleName());
        dialog.requireView().findViewById(R.id.sign_up_email).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailSignUpFragment.class.getName(), next.getStringExtra(SimpleFragmentActivity.EXTRA_FRAGMENT));
    }

    @Test
    public void theLoginDialogTellsItsListenerCancelledOnlyWhenItIs() {
        List<String> told = new ArrayList<>();
        NewLoginDialogFragment dialog = new NewLoginDialogFragment();
        dialog.loginListener = new LoginAdapter() {
            @Override
            public void onCancel() {
                told.add("cancel");
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "login");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told.isEmpty());
        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), told);
    }

    @Test
    public void theLegacyDialogsInstagramButtonStartsThatSignIn() {
        new NewLoginDialogFragmentLegacy().show(activity.getSupportFragmentManager(), "legacy");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("legacy");
        EditorSaveTest.tap(dialog.requireView().findViewById(R.id.explore_login_btn_ig));
        // no Instagram SDK here: the sign-in it starts reports that it failed
        assertEquals("action_login_failed", results.get(0).getAction());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("legacy"));
    }

    private Fragment signUp(String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) activity.findViewById(R.id.password_again_edit_text)).setText(password);
        activity.findViewById(R.id.sign_up_btn).performClick();
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(com.bravonex.baselib.R.id.baselib_fragment_container);
    }

    @Test
    public void signUpSendsTheAccountAndAsksToVerifyTheEmail() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"uid\":7,\"token\":\"tk\",\"email\":\"ann@example.com\"}}"));
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        Fragment screen = signUp("ann@example.com", "secret12");

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/v1/user/email/signup", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("\"email\":\"ann@example.com\"") && !body.contains("secret12"));
        assertEquals("action_login_verify", results.get(0).getAction());
        assertEquals(screen.hashCode(), results.get(0).getIntExtra("requestCode", -1));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EmailVerifyFragment.class.getSimpleName()));
    }

    @Test
    public void refusedSignUpShowsTheError() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":1010}"));
        signUp("ann@example.com", "secret12");

        assertEquals("action_login_failed", results.get(0).getAction());
        assertEquals(activity.getString(R.string.sns_error_sign_up_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The local account server for tests. SnsModel builds its service once, on first use, and test
     * classes share one sandbox here: so one server stays up, and each test starts with no requests or
     * responses left.
     */
    public static final class Server {
        private static MockWebServer server;

        public static MockWebServer get() throws Exception {
            if (server == null) {
                server = new MockWebServer();
                server.start();
                Field factory = SnsModel.class.getDeclaredField("apiFactory");
                factory.setAccessible(true);
                Object client = factory.get(null);
                Field host = client.getClass().getDeclaredField("productionServerUrl");
                host.setAccessible(true);
                host.set(client, server.url("/").toString());
            }
            while (server.takeRequest(1, TimeUnit.MILLISECONDS) != null) { }
            server.setDispatcher(new QueueDispatcher());
            return server;
        }
    }
}
