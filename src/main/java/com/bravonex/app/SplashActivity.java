/*
 * Splash screen that records whether the user is new, triggers a cloud config pull, sets the
 * report server and sends a throttled main-data report. After a one-second delay it opens
 * MainPage, carrying over its own intent, and finishes. The delay restarts on each resume and is
 * cancelled when the activity is destroyed.
 */
package com.bravonex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.base.cube.deepcloudconfig.CloudConfigUpdater;
import com.base.infoc.ReportManager;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.state.StateManager;
import com.bravonex.baselib.stats.UserBehaviorInfocManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.CompletableSubject;

import java.util.concurrent.TimeUnit;

public final class SplashActivity extends AppCompatActivity {
    private Disposable timerDisposable;
    private CompletableSubject scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPreferences.getInstance().setStoreShowBottomBar(true);

        SharedPreferences sharedPref = getSharedPreferences("MainPage", Context.MODE_PRIVATE);
        // Same new-user rule as the broadcast receiver. It must run before the report below, which
        // reads it to pick pipType.
        StateManager.getInstance().setNewUser(!sharedPref.contains("Main_Version"));
        UserBehaviorInfocManager.INSTANCE.enterApp();
        // The cloud config is pulled at each start (CloudConfigUpdater skips it within two hours of the last pull).
        CloudConfigUpdater.getInstance().pullConfig();
        // Usage reports go to the server that the "report_server_url" setting names; the main-data report
        // then goes out and schedules the next one.
        ReportManager.setServerUrl(AppPreferences.getInstance().getString("report_server_url", AppConfig.INSTANCE.getApiUrl() + "/report"));
        // Passing false keeps the six-hour throttle, so repeated launches within that window send
        // nothing new.
        GridPlusMainDataCollector.getInstance().reportMainData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume; a return to this screen replaces the earlier one-second timer.
        startTimer();
    }

    /**
     * Completing the subject at once and then delaying it gives a one-shot one-second timer.
     * Disposing the previous one first keeps repeated resumes from opening MainPage twice.
     */
    private void startTimer() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        scheduler = CompletableSubject.create();
        scheduler.onComplete();
        timerDisposable = scheduler.delay(1L, TimeUnit.SECONDS)
                .subscribe(this::onTimerFinished);
    }

    private void onTimerFinished() throws Exception {
        openMainPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing here stops a pending timer from opening MainPage after this activity is gone.
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    private void openMainPage() {
        Intent intent = getIntent();
        Intent mainPageIntent = new Intent();
        // A deep-link launch starts MainPage in a fresh task that clears any existing one.
        if (intent.getBooleanExtra("is_deep_link_flag", false)) {
            mainPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        mainPageIntent.setClass(getApplicationContext(), MainPage.class);
        mainPageIntent.setAction(intent != null ? getIntent().getAction() : Intent.ACTION_MAIN);
        // Copies every extra, including is_deep_link_flag, on to MainPage.
        mainPageIntent.putExtras(intent);
        mainPageIntent.setData(intent != null ? getIntent().getData() : null);
        // Passing 0 for both animations suppresses the transition animation.
        overridePendingTransition(0, 0);
        startActivity(mainPageIntent);
        finish();
    }
}
