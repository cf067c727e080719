/*
 * Drives the app's start with Robolectric. The RxJava computation scheduler is replaced by a
 * TestScheduler, so the splash timer fires only when clock.advanceTimeBy is called. The intent the
 * splash starts is then checked for its target, its data and its task flags. Other tests check the
 * new-user state, the GDPR terms dialog under a German locale, the cloud config request and the
 * main data report at start. useTestClock must run before any splash is built; resetClock restores
 * the real schedulers.
 */
package com.bravonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.base.cube.env.AppEnvironment;
import com.base.infoc.ReportManager;
import com.bravonex.app.gdpr.GdprTermsUpdateDialog;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.state.StateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The program's start: the launcher intent from the manifest opens SplashActivity, whose one-second
 * timer opens MainPage. Each screen is saved as target/screens/NAME.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    /**
     * Time on this scheduler moves only when advanceTimeBy is called.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void useTestClock() {
        // Every lookup of the computation scheduler returns clock, so timed Rx work on it waits
        // for the test.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void resetClock() {
        // Removes the handler so other test classes get the real schedulers.
        RxJavaPlugins.reset();
    }

    @Test
    public void launcherOpensMainPageWithLaunchInput() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher entry from the manifest, so this fails when no activity has the
        // launcher category.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        // Adds data and an extra so the test can check that the splash passes both on to MainPage.
        launch.setData(Uri.parse("https://example.invalid/open"));
        launch.putExtra("source", "launcher");

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        started(splash);
        // Fires the timer, then idles the main looper so the splash's call to startActivity runs.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), next.getComponent().getClassName());
        assertEquals(launch.getAction(), next.getAction());
        assertEquals(launch.getData(), next.getData());
        assertEquals("launcher", next.getStringExtra("source"));
        // A plain launch must not clear the task.
        assertEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(splash.isFinishing());
        started(Robolectric.buildActivity(MainPage.class, next).setup().get());
    }

    @Test
    public void deepLinkLaunchClearsTheTask() {
        // The is_deep_link_flag extra alone leads to the new-task and clear-task flags checked
        // below.
        Intent launch = new Intent(Intent.ACTION_VIEW).putExtra("is_deep_link_flag", true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        // Masks out all other flags so only these two are compared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void returningToTheSplashOpensMainPageOnce() {
        org.robolectric.android.controller.ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Pausing and resuming before the timer fires must still start MainPage only once.
        splash.pause().resume();
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        // getNextStartedActivity removes each intent it returns, so a second non-null result would
        // mean MainPage was started twice.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** The first start is a new user's; once the home screen has opened, the next start is not. */
    @Test
    public void secondStartIsNoLongerANewUser() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(StateManager.getInstance().isNewUser());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening MainPage from the splash's intent is what ends the new-user state.
        Robolectric.buildActivity(MainPage.class, shadowOf(splash).getNextStartedActivity()).setup();

        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertFalse(StateManager.getInstance().isNewUser());
    }

    /** A user in the EEA who has not accepted the terms gets them on the home screen; once accepted, not again. */
    @Test
    public void mainPageShowsTheTermsUntilGdprIsPassed() {
        Locale locale = Locale.getDefault();
        // Germany is in the EEA, so the terms dialog is expected; finally restores the old locale
        // for the other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
            assertTrue(page.getSupportFragmentManager().findFragmentByTag("GdprTermsUpdateDialog") instanceof GdprTermsUpdateDialog);
            // After acceptance, a new MainPage must not add the dialog.
            GdprCheckUtils.setGdprAccepted(true);
            page = Robolectric.buildActivity(MainPage.class).setup().get();
            assertNull(page.getSupportFragmentManager().findFragmentByTag("GdprTermsUpdateDialog"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void startPullsTheCloudConfig() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"version\":0}"));
        // Keeps the real host so it can be put back after the test.
        String host = AppEnvironment.getHost();
        AppEnvironment.setHost(server.url("/").toString().replaceAll("/$", ""));
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Building the splash is enough to send the /getversions request within ten seconds.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getPath().startsWith("/getversions?"));
        AppEnvironment.setHost(host);
        server.shutdown();
    }

    @Test
    public void startSendsTheMainDataReportToTheReportServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        // The report address is set through AppPreferences under report_server_url before the
        // splash starts.
        AppPreferences.getInstance().putString("report_server_url", server.url("/report").toString());
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The report waits in the batch of events until the batch is sent.
        ReportManager.flush().get(10, TimeUnit.SECONDS);
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.contains("event=grid_maindata_android"));
        // Clears the URL so later tests don't post to the stopped server.
        ReportManager.setServerUrl(null);
        server.shutdown();
    }

    /** Prints the activity's name and saves a picture of its screen. */
    private static void started(Activity activity) throws Exception {
        System.out.println("Started " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // The decor view can still measure 0 here, so a 1080 x 1920 canvas is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists; its result is not needed.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
