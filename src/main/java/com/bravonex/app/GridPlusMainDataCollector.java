/*
 * Sends a periodic usage report built from login state and a new, upgrade or returning
 * classification, then records when it ran and arranges the next run. A lazily created singleton
 * holds the application context, and reportMainData is the single entry used by the broadcast
 * receiver, the alarm listener and outside callers. Unforced calls are throttled by a timestamp
 * kept in the default shared preferences. After a report, a background task rewrites two marker
 * files and stores the timestamp. The next run is then scheduled through the job scheduler on
 * Nougat and later, or through AlarmManager on older systems.
 */
package com.bravonex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.utils.BackgroundExecutor;
import com.bravonex.app.infoc.ChannelProvider;
import com.bravonex.app.infoc.gridplus.GridMainDataInfo;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.jobscheduler.JobScheduler;
import com.bravonex.baselib.proxy.CommonLibrary;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.state.StateManager;
import com.bravonex.baselib.util.AndroidVersion;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.baselib.util.EventTracker;
import com.bravonex.cloudlib.sns.SnsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class GridPlusMainDataCollector {
    private static final String TAG = "PGMainDataCollector";

    private static final long ONE_HOUR_MILLISECONDS = 60 * 60 * 1000L;
    private static final long ONE_DAY_MILLISECONDS = ONE_HOUR_MILLISECONDS * 24L;
    /**
     * Minimum gap between unforced reports, and the delay before the next scheduled run: 6 ×
     * 3,600,000 = 21,600,000 ms.
     */
    private static final long REPORT_DATA_INTERVAL = ONE_HOUR_MILLISECONDS * 6L;
    private static final String LITE_PKG_NAME = "com.elmevia.lite";

    /**
     * Handles the two report actions. MAIN_DATA is what the PendingIntent built in resetAlarm
     * carries, so an alarm fired on older systems lands here and forces a report. NOTIFY_MAIN_DATA
     * first recomputes the new and upgrade status, then forces a report.
     */
    public static class GridPlusReportDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            CrashlyticsUtils.log("PhotoGridReportDataReceiver, onReceive, action : " + intent.getAction());
            if ("com.bravonex.MAIN_DATA".equals(intent.getAction())) {
                GridPlusMainDataCollector.getInstance().reportMainData(true);
                CommonLibrary.INSTANCE.setLevel(1);
            } else if ("com.bravonex.NOTIFY_MAIN_DATA".equals(intent.getAction())) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("MainPage", 0);
                // A user counts as new when the "MainPage" preferences hold no Main_Version key.
                // This must be set before the upgrade test below, which reads isNewUser.
                StateManager.getInstance().setNewUser(sharedPreferences.contains("Main_Version") ? false : true);
                int versionCode = DialogUtils.getVersionCode();
                // An upgrade user has a stored Main_Version that differs from the current version
                // code and is not new. A missing key reads as 0, but that case is already excluded
                // by the isNewUser check.
                if (!(sharedPreferences.getInt("Main_Version", 0) == versionCode) && !StateManager.getInstance().isNewUser()) {
                    // The flag is only ever set to true here and is never cleared. It makes
                    // reportMainData send pipType 2 unless the user is new.
                    AppConfig.isUpgradeUser = true;
                }
                GridPlusMainDataCollector.getInstance().reportMainData(true);
            }
        }
    }
    private static final String LAST_REPORT_DATA_TIME = "last_report_main_data_time";

    private static GridPlusMainDataCollector sInstance = null;

    /**
     * Synchronized, so concurrent first calls still create and share one instance.
     */
    public synchronized static GridPlusMainDataCollector getInstance() {
        if (sInstance == null) {
            sInstance = new GridPlusMainDataCollector();
        }
        return sInstance;
    }

    /**
     * Stays null if the application was not ready at construction. reportMainData then returns at
     * once on every call, so no report or scheduling happens for this instance.
     */
    private Context mContext;

    private GridPlusMainDataCollector() {
        try {
            mContext = TheApplication.getApplication();
        } catch (Exception e) {
            AppLog.error("[PhotoGridMainDataCollector] Application context is not ready");
        }
    }

    public void reportMainData(boolean force) {
        reportMainData(force, false);
    }

    /**
     * force skips the six-hour throttle but not the data-collection consent check. hasSplashAd is
     * only passed on to EventTracker.
     */
    public void reportMainData(boolean force, boolean hasSplashAd) {
        CrashlyticsUtils.log("PhotoGridMainDataCollector, reportMainData isForce : " + force);
        if (mContext == null) {
            return;
        }
        if (!GdprCheckUtils.isDataCollectionAllowed()) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Example: with the last report at T, a call at T+7h reports because 7h exceeds 6h. A call
        // at T+2h sends nothing and only reschedules from T.
        if(force || canReportNow(now)){
            int userType = getUserLoginType();

            // New wins over upgrade: a user who is both is reported as 1. Anyone who is neither is
            // reported as 3.
            final int pipType;
            if (StateManager.getInstance().isNewUser()) {
                pipType = 1;
            } else if (AppConfig.isUpgradeUser) {
                pipType = 2;
            } else {
                pipType = 3;
            }

            int proType = 0;
            GridMainDataInfo info = new GridMainDataInfo(ChannelProvider.getInstance().getChannel(), (byte) userType,
                    (byte) pipType, (byte) proType);
            info.report();

            // The second-to-last argument is !force, so it is true only for reports that passed
            // the six-hour throttle.
            EventTracker.getInstance().reportMainData(ChannelProvider.getInstance().getChannel(), userType, pipType, proType, !force, hasSplashAd);
            // The file I/O and the preference commit run off the calling thread. The stored time
            // is the captured now, not the time the task runs. Until the commit lands, another
            // unforced call still sees the previous timestamp.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    reportCheckingFileIfNeed(now);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    sp.edit().putLong(LAST_REPORT_DATA_TIME, now).commit();
                }
            });

            // The next run is timed from this report. On older systems this sets the alarm for now
            // plus six hours.
            schedulePeriodTask(now);
        }



    }

    /**
     * Returns true when more than six hours have passed since the stored time, or when the stored
     * time lies in the future, for example last=1000 and now=500. A missing key reads as 0, so the
     * first call on a device reports. Otherwise it reschedules from the stored time and returns
     * false.
     */
    private boolean canReportNow(final long now){
        if(mContext == null){
            return false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (sp != null) {
            long lastReportTime = 0;
            try {
                // If the read throws, lastReportTime stays 0, and the check below lets the report
                // go out.
                lastReportTime = sp.getLong(LAST_REPORT_DATA_TIME, 0);
            } catch (Exception e) {
                // ignore
                AppLog.error("[canReportNow] failed to get last report time.", e);
            }
            if (now - lastReportTime > REPORT_DATA_INTERVAL) {
                return true;
            } else if (lastReportTime > now) {
                return true;
            } else {
                // When no report is due, the next run is still scheduled relative to the stored
                // time.
                schedulePeriodTask(lastReportTime);
            }
        }
        return false;
    }

    /**
     * On Nougat and later, lastTime is not used, and the job is scheduled with the fixed six-hour
     * interval.
     */
    private void schedulePeriodTask(long lastTime){
        if (AndroidVersion.isAtLeastNougat()) {
            JobScheduler.getInstance().schedule(GridPlusMainDataCollector.REPORT_DATA_INTERVAL, 1000);
        } else {
            resetAlarm(lastTime);
        }
    }



    /**
     * The alarm is aimed at the last report plus six hours, or at now plus six hours if that
     * moment has already passed. Example: with last=T and now=T+7h, T+6h is past, so the alarm is
     * set for T+13h. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
     * calls. Setting an alarm with it therefore replaces the earlier PendingIntent alarm.
     */
    private void resetAlarm(long lastReportDataTime) {
        Intent intent = new Intent(mContext, GridPlusReportDataReceiver.class);
        intent.setAction("com.bravonex.MAIN_DATA");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long startTime = lastReportDataTime + REPORT_DATA_INTERVAL;
        if (startTime < System.currentTimeMillis()) {
            startTime = System.currentTimeMillis() + REPORT_DATA_INTERVAL;
        }
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        try {
            // Where a listener alarm is supported, it calls reportMainData directly in this
            // process. Otherwise the PendingIntent sends MAIN_DATA to GridPlusReportDataReceiver,
            // using the most exact alarm call the API level offers.
            if (DialogUtils.supportsAlarmListener()) {
                am.setExact(AlarmManager.RTC, startTime, "PhotoGridMainDataCollector.resetAlarm", new AlarmManager.OnAlarmListener() {
                    @Override
                    public void onAlarm() {
                        reportMainData(true);
                        CommonLibrary.INSTANCE.setLevel(1);
                    }
                }, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC, startTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC, startTime, pendingIntent);
            else
                am.set(AlarmManager.RTC, startTime, pendingIntent);
        } catch (SecurityException e) {
            AppLog.error("[resetAlarm] failed to reset alarm.");
            // On a SecurityException, the same sequence of alarm calls is tried once more under a
            // different listener tag. A second failure is only logged, and no alarm is set.
            try {
                if (DialogUtils.supportsAlarmListener()) {
                    am.setExact(AlarmManager.RTC, startTime, "PhotoGridMainDataCollector.resetAlarm.SecurityException", new AlarmManager.OnAlarmListener() {
                        @Override
                        public void onAlarm() {
                            reportMainData(true);
                            CommonLibrary.INSTANCE.setLevel(1);
                        }
                    }, null);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC, startTime, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    am.setExact(AlarmManager.RTC, startTime, pendingIntent);
                else
                    am.set(AlarmManager.RTC, startTime, pendingIntent);
            } catch (SecurityException ex) {
                AppLog.error("[resetAlarm] failed to reset alarm.");
            }
        }
    }



    /**
     * Maps the SnsUtils login type to report codes when logged in: 1→4, 2→3, 3→5, 4→2, anything
     * else→1. When not logged in, it returns 6 if a nonzero login type is still stored, else 1.
     */
    private int getUserLoginType() {
        if (SnsUtils.isLoggedIn(mContext)) {
            int type = SnsUtils.getLoginType();
            switch (type) {
                case 1:
                    type = 4;
                    break;
                case 2:
                    type = 3;
                    break;
                case 3:
                    type = 5;
                    break;
                case 4:
                    type = 2;
                    break;
                default:
                    type = 1;
            }
            return type;
        } else {
            if (SnsUtils.getLoginType() != 0) {
                return 6;
            } else {
                return 1;
            }
        }
    }


    /**
     * Parses marker text of the form "time/version". Each field stays -1 when absent or
     * unparsable. Example: "5000/7" gives 5000 and 7; "abc/7" gives -1 and 7; "5000" has one part,
     * so both stay -1.
     */
    private static class CheckingRecord {

        public long reportTime = -1;

        public long version = -1;

        public CheckingRecord(String data) {
            if (!TextUtils.isEmpty(data)) {
                String[] items = data.split("/");
                if (items.length == 2) {
                    try {
                        reportTime = Long.parseLong(items[0]);
                    } catch (Exception ex) {
                        // ignore
                        Log.e(TAG, "[ReportData] failed to parse report time " + ex.getMessage(), ex);
                    }

                    try {
                        version = Long.parseLong(items[1]);
                    } catch (Exception ex) {
                        // ignore
                        Log.e(TAG, "[ReportData] failed to parse version" + ex.getMessage(), ex);
                    }
                }
            }
        }

        /**
         * Compares both fields, so two records built from empty or missing text are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CheckingRecord)) {
                return false;
            }
            CheckingRecord compared = (CheckingRecord) o;
            return reportTime == compared.reportTime && version == compared.version;
        }

        @Override
        public String toString() {
            return reportTime + "/" + version;
        }
    }

    /**
     * Returns only the first line. An empty file yields null from readLine, and an IOException
     * yields "". CheckingRecord treats both as empty.
     */
    private String readCheckingFile(File dataFile) {
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(dataFile);
            br = new BufferedReader(new InputStreamReader(fis));

            return br.readLine();
        } catch (IOException ex) {
            return "";
        } finally {
            StoragePaths.closeQuietly(br);
            StoragePaths.closeQuietly(fis);
        }
    }

    /**
     * Opened with append false, so each call replaces the whole file. Write errors are swallowed,
     * leaving the old or partial content.
     */
    private void updateCheckingFile(File dataFile, String content) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(dataFile, false);
            osw = new OutputStreamWriter(fos);
            osw.write(content);
            osw.flush();
        } catch (IOException e) {
            // ignore
        } finally {
            StoragePaths.closeQuietly(osw);
            StoragePaths.closeQuietly(fos);
        }
    }

    /**
     * Reads the markers from the internal files directory and the external directory, then
     * overwrites both with the same text. On the next run they match unless one was removed or
     * changed in between.
     */
    private void reportCheckingFileIfNeed(long curTime) {
        File localMarkerFile = new File(TheApplication.getAppContext().getFilesDir(), "local_checking");
        // These paths are written as plain files by updateCheckingFile.
        // exists() only tells whether an earlier marker was written.
        final boolean localChecking = localMarkerFile.exists();
        File sdCardMarkerFile = new File(StoragePaths.getExternalDir(), "sdcard_checking");
        final boolean sdcardChecking = sdCardMarkerFile.exists();

        // Built in the same "time/version" shape that CheckingRecord parses, using the report time
        // passed in.
        final String version = new StringBuilder().append(curTime).append("/")
                .append(12200240).toString();

        // Defaults with both fields at -1, so a missing marker file behaves like an empty record.
        CheckingRecord localRecord = new CheckingRecord("");
        CheckingRecord sdcardRecord = new CheckingRecord("");

        if (localChecking) {
            localRecord = new CheckingRecord(readCheckingFile(localMarkerFile));
        }
        if (sdcardChecking) {
            sdcardRecord = new CheckingRecord(readCheckingFile(sdCardMarkerFile));
        }

        final boolean sameMarker = localRecord.equals(sdcardRecord);

        long hours = 0;
        if (localRecord.reportTime != -1
                && curTime - localRecord.reportTime > ONE_DAY_MILLISECONDS) {
            hours = (curTime - localRecord.reportTime) / ONE_HOUR_MILLISECONDS;
        } else if (!sameMarker && sdcardRecord.reportTime != -1
                && curTime - sdcardRecord.reportTime > ONE_DAY_MILLISECONDS) {
            hours = (curTime - sdcardRecord.reportTime) / ONE_HOUR_MILLISECONDS;
        }

        updateCheckingFile(localMarkerFile, version);
        updateCheckingFile(sdCardMarkerFile, version);
    }

    private int isLiteInstalled() {
        final PackageManager pm = mContext.getPackageManager();
        // check if the user installed the Lite version of PhotoGrid
        PackageInfo info;
        try {
            info = pm.getPackageInfo(LITE_PKG_NAME, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return 0;
        }
        final int verCode = info.versionCode;
        if (verCode / 10000 % 2 == 0)
            return 1;
        else
            return 2;
    }
}
