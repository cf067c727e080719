/*
 * Handles push broadcasts carrying a JSON payload. Every payload with an info object is reported
 * as delivered. A "pull" action may force a config pull. Any other action appends the payload as
 * one line to the patch file, then sends a throttled notification broadcast 5 s later. That
 * notification, and a locale change, both lead to AdvConfigMerger.loadConfig when received here.
 */
package com.base.cube.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.base.cube.deepcloudconfig.CloudConfigUpdater;
import com.base.cube.prefs.CloudConfigPrefs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDataReceiver extends BroadcastReceiver {

    /**
     * The throttle only holds across broadcasts delivered to the same receiver instance.
     */
    public long lastNotifyTime = 0;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ("com.base.cube.action.push.data.receive".equals(intent.getAction())) {
            String data = intent.getStringExtra("data");
            PushUtils.logMessage("接收到数据：" + data);
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject o = new JSONObject(data);
                    String action = o.optString("action");
                    // Throws JSONException when "info" is missing, which skips straight to the
                    // catch, so nothing is pulled or saved. A missing "action" gives "" and falls
                    // through to the save branch.
                    JSONObject info = o.getJSONObject("info");
                    long expEndTime = info.optLong("exp_endtime");
                    long currentTime = System.currentTimeMillis();
                    String expId = info.optString("exp_id");
                    PushUtils.report(expId, "delivery", "delivery");
                    // exp_endtime is in seconds, and 0 or absent means no expiry. For example,
                    // currentTime 5,000,500 ms becomes 5,000 s, so an end time of 4,999 is
                    // reported as expired. Processing still continues after the report.
                    if (expEndTime > 0 && (currentTime / 1000) > expEndTime) {
                        PushUtils.report(expId, "ignore", "merge_expired");
                    }
                    if ("pull".equalsIgnoreCase(action)) {
                        //执行强制拉取任务
                        JSONObject cond = o.optJSONObject("cond");
                        long infoTime = info.optLong("unixtime");
                        // lastModified is 0 for a missing file, so any positive unixtime passes.
                        // It is divided by 1000 to compare in seconds.
                        long abFileTime = (AdvConfigMerger.getConfigFile(context).lastModified() / 1000);
                        // cond comes from optJSONObject and is null when absent.
                        if (PushUtils.matchesFilter(context, cond) && infoTime > abFileTime) {
                            // The flag is set before pullConfig runs.
                            CloudConfigPrefs.getInstance().putBoolean("can_force_pull_config_flag", true);
                            CloudConfigUpdater.getInstance().pullConfig();
                        }
                    } else {
                        //保存
                        File file = PushUtils.getPatchFile(context);
                        if(!file.exists()) {
                             try {
                                  file.createNewFile();
                             } catch (IOException ex) {
                                      ex.printStackTrace();
                             }
                        }
                        // Newlines are stripped so the payload plus its trailing "\n" always takes
                        // exactly one line in the patch file.
                        boolean success = PushUtils.writeFile(file, data.replace("\n", "") + "\n", true);
                        if (success) {
                            PushUtils.logMessage("数据保存成功");
                            // Skips scheduling within 5000 ms of the last one. With lastNotifyTime
                            // 10,000, a save at 14,000 sends nothing new. A save at 15,001
                            // schedules a broadcast for 5 s later.
                            if ((currentTime - lastNotifyTime) > 5000L) {
                                lastNotifyTime = currentTime;
                                // new Handler() binds to the calling thread's looper. By default
                                // that is the main thread, where onReceive runs.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent i = new Intent();
                                        // setPackage limits delivery to receivers in this app.
                                        i.setPackage(context.getPackageName());
                                        i.setAction("com.base.cube.action.push.data.notification");
                                        context.sendBroadcast(i);
                                        PushUtils.logMessage("通知刷新缓存ABTest数据");
                                    }
                                }, 5000L);
                            }
                        } else {
                            PushUtils.report(expId, "exception", "保存文件失败（ABTest数据）");
                        }
                    }

                } catch (JSONException e) {
                    Throwable throwable;
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    throwable = e.fillInStackTrace();
                    throwable.printStackTrace(pw);
                    String trace = sw.toString();
                    // The exp_id may not have been parsed yet, so the trace is reported with an
                    // empty id.
                    PushUtils.report("", "exception", trace);
                    try {
                        pw.close();
                        sw.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                }
            } else {
                PushUtils.report("", "", "接收到广播，但是数据为空");
            }
        } else if ("com.base.cube.action.push.data.notification".equals(intent.getAction())
                || Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            // Both the delayed notification and a locale change reload the merged config.
            AdvConfigMerger.loadConfig(context);
        }
    }
}
