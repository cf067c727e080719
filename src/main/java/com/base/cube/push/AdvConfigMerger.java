/*
 * Builds an in-memory table of A/B-test values from a patch file of JSON records, one per line,
 * and merges push records into the cloud config file. loadConfig reads each record, drops the ones
 * that are expired, malformed or fail their condition, and applies recalls that cancel a targeted
 * record. It fills abTestEntries, keyed by "func_type,section", and rewrites the patch file with
 * the lines still to be used. getAbTestValue reads that table, so it returns only its default
 * until loadConfig has run. A PushConfig boolean keyed by exp_id records which experiments were
 * already reported as merged, so each success is reported once.
 */
package com.base.cube.push;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.base.cube.deepcloudconfig.CloudConfigUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvConfigMerger {
    /**
     * Keyed by "funcType,section", for example "1,home". Stays null until loadConfig runs, and
     * each loadConfig call replaces it with a new map, so entries from an earlier load do not
     * survive a reload.
     */
    private static Map<String, PushRecord> abTestEntries;
    private static boolean loaded;

    /**
     * Static, so the locale-change receiver is registered on the first loadConfig call only and is
     * reused on every later call.
     */
    private static PushDataReceiver localeReceiver;

    /**
     * When empty, getConfigFile falls back to the app-private default path.
     */
    private static String customFilePath;

    /**
     * Returns def when no load has happened, the group has no record, the record has ended, its
     * JSON is empty or unparsable, or the key is absent. Otherwise it reads the key with the opt
     * method that matches def's runtime type. For example, def = 0 (Integer) and data {"size":"7"}
     * give optInt, which coerces the value to 7. A null def or an unlisted type falls to opt, and
     * the unchecked cast hands back whatever object the JSON holds.
     */
    public static <T> T getAbTestValue(Integer funcType, String section, String keyValue, T def) {
        if (abTestEntries == null) return def;

        PushRecord pushRecord = abTestEntries.get(funcType + "," + section);
        if (pushRecord == null) return def;

        // This is the end time taken from the schedule, in seconds. Zero means the record has no
        // end, which is why it is compared with the current time divided by 1000.
        long endTime = pushRecord.getTimestamp();
        if (endTime != 0L) {
            if (endTime < System.currentTimeMillis() / 1000) return def;
        }

        String data = pushRecord.getValue();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                if (json.has(keyValue)) {
                    Object value;
                    if (def instanceof Boolean) {
                        value = json.optBoolean(keyValue);
                    } else if (def instanceof Integer) {
                        value = json.optInt(keyValue);
                    } else if (def instanceof Double) {
                        value = json.optDouble(keyValue);
                    } else if (def instanceof Long) {
                        value = json.optLong(keyValue);
                    } else if (def instanceof String) {
                        value = json.optString(keyValue);
                    } else {
                        value = json.opt(keyValue);
                    }
                    if (value != null) {
                        String expId = pushRecord.getKey();
                        PushUtils.logMessage("开始merge数据：exp_id：" + expId);
                        // The first successful read for an exp_id reports merge_success and sets
                        // its flag. Later reads, even after a reload, only log.
                        if (!PushConfig.getInstance().getBoolean(expId, false)) {
                            PushUtils.report(expId, "success", "merge_success");
                            PushConfig.getInstance().setBoolean(expId, true);
                        } else {
                            PushUtils.logMessage("exp_id:" + expId + "已经上报过，不再上报");
                        }
                        PushUtils.logMessage("merge后的结果为：" + value);
                        return (T) value;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    /**
     * A null context returns at once and leaves the previous table in place. If the patch file is
     * missing or empty, the table becomes empty and every PushConfig flag is cleared.
     */
    public static void loadConfig(final Context context) {
        if (context == null) return;

        if (localeReceiver == null) {
            localeReceiver = new PushDataReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            context.registerReceiver(localeReceiver, intentFilter);
        }

        abTestEntries = new HashMap<>();
        loaded = true;
        File pushFile = PushUtils.getPatchFile(context);
        if (pushFile.exists() && pushFile.length() != 0) {
            String line;
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(pushFile));
                // The config file's modification time in seconds. A push record whose unixtime is
                // older is discarded. For example, a file modified at 1000 and a record with
                // unixtime 900 give old_than_local, and the line leaves the patch file.
                long localCloudLastModified = getConfigFile(context).lastModified() / 1000;
                List<PushSchedule> pushScheduleList = null;
                Map<String, PushSchedule> recallMap = null;
                PushSchedule pushSchedule;
                Map<String, PushMessage> pushMap = null;
                Set<String> recallSet = null;
                while ((line = reader.readLine()) != null) {
                    // strip a UTF-8 byte order mark
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }

                    // A malformed line is skipped and not written back to the file.
                    JSONObject postJson;
                    try {
                        postJson = new JSONObject(line);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }
                    JSONObject info = postJson.optJSONObject("info");
                    if (info == null) continue;

                    String expId = info.optString("exp_id");
                    long startTime = info.optLong("exp_starttime");
                    long endTime = info.optLong("exp_endtime");
                    // An expired record is never written back. If it had been merged, its flag is
                    // removed and a delete is reported; otherwise the report is an ignore.
                    if (endTime != 0L) {
                        if (endTime < System.currentTimeMillis() / 1000) {
                            if (!TextUtils.isEmpty(expId)) {
                                if (PushConfig.getInstance().getBoolean(expId, false)) {
                                    PushUtils.report(expId, "delete", "delete_expired");
                                    PushConfig.getInstance().remove(expId);
                                } else {
                                    PushUtils.report(expId, "ignore", "merge_expired");
                                }
                            }
                            continue;
                        }
                    }

                    // not started yet: keep the line for a later run
                    if (startTime != 0L) {
                        if (startTime > System.currentTimeMillis() / 1000) {
                            sb.append(line).append("\n");
                            continue;
                        }
                    }

                    // A record whose condition does not match is treated like an expired one: its
                    // flag is cleared if set, and its line is dropped.
                    JSONObject cond = postJson.optJSONObject("cond");

                    if (PushUtils.matchesFilter(context, cond)) {
                        long unixTime = info.optLong("unixtime");
                        String action = postJson.optString("action");

                        // An abtest or push record without a data object is dropped. A record with
                        // any action other than abtest, push or recall is also dropped, because
                        // nothing appends its line.
                        if ("abtest".equalsIgnoreCase(action) || "push".equalsIgnoreCase(action)) {
                            JSONObject data = postJson.optJSONObject("data");
                            if (data != null) {
                                if ("push".equalsIgnoreCase(action)) {
                                    if (localCloudLastModified > unixTime) {
                                        PushUtils.report(expId, "ignore", "old_than_local");
                                        continue;
                                    }
                                }
                                if (pushScheduleList == null) pushScheduleList = new ArrayList<>();
                                pushSchedule = new PushSchedule(expId, line, unixTime, endTime, action, data);
                                pushScheduleList.add(pushSchedule);
                            } else continue;
                        } else if ("recall".equalsIgnoreCase(action)) {
                            if (recallMap == null) recallMap = new HashMap<>();
                            String tarId = info.optString("tar_id");
                            pushSchedule = new PushSchedule(expId, line, unixTime, endTime, action, null);
                            // Recalls are keyed by their target id, so a later recall for the same
                            // target replaces the earlier one.
                            recallMap.put(tarId, pushSchedule);
                        }
                    } else {
                        if (PushConfig.getInstance().getBoolean(expId, false)) {
                            PushUtils.report(expId, "delete", "delete_invalid");
                            PushConfig.getInstance().remove(expId);
                        } else {
                            PushUtils.report(expId, "ignore", "merge_invalid");
                        }
                    }
                }
                if (pushScheduleList != null) {
                    // The merge follows PushSchedule's own ordering. When records share a group, a
                    // later one overrides the keys of an earlier one.
                    Collections.sort(pushScheduleList);
                    String funcType;
                    String section;
                    JSONObject extra;
                    String content;
                    String keyValue;
                    String value;
                    for (Iterator<PushSchedule> iterator = pushScheduleList.iterator(); iterator.hasNext(); ) {
                        pushSchedule = iterator.next();
                        String tarId = pushSchedule.getTaskId();
                        // an entry targeted by a recall is dropped instead of merged
                        if (tarId != null && recallMap != null && recallMap.containsKey(tarId)) {
                            // Each recall that found its target is collected here, so it is
                            // removed from recallMap afterwards and not written back.
                            if (recallSet == null) recallSet = new HashSet<>();
                            if (PushConfig.getInstance().getBoolean(tarId, false)) {
                                PushUtils.report(tarId, "delete_recalled", "delete_recalled");
                                PushConfig.getInstance().remove(tarId);
                            } else {
                                PushUtils.report(tarId, "recalled", "merge_recalled");
                            }
                            // The recall itself is reported under its own task id, while the two
                            // reports above use the id of the record it cancelled.
                            PushUtils.report(recallMap.get(tarId).getTaskId(), "recall_success", "recall_success");
                            recallSet.add(tarId);
                            continue;
                        }
                        extra = pushSchedule.getExtras();
                        content = pushSchedule.getContent();
                        funcType = extra.optString("func_type");
                        section = extra.optString("section");
                        keyValue = extra.optString("key_value");
                        // A record with both func_type and section empty is skipped before its
                        // line is appended, so it leaves the file.
                        if (TextUtils.isEmpty(funcType) && TextUtils.isEmpty(section)) {
                            continue;
                        }

                        String group = funcType + "," + section;
                        // For a repeated group the new key_value is laid over the stored one
                        // through mergeJson, so new keys win and old-only keys stay. The record
                        // also takes the task id and end time of the latest schedule.
                        if ("abtest".equalsIgnoreCase(content)) {
                            if (abTestEntries.containsKey(group)) {
                                value = abTestEntries.get(group).getValue();
                                abTestEntries.put(group, new PushRecord(pushSchedule.getTaskId(), pushSchedule.getEndTime(), mergeJson(value, keyValue), content));
                            } else {
                                abTestEntries.put(group, new PushRecord(pushSchedule.getTaskId(), pushSchedule.getEndTime(), keyValue, content));
                            }
                        }

                        // Push records go into a LinkedHashMap that keeps the sorted order and are
                        // not written back to the patch file. Every other record that reaches this
                        // point (abtest) is appended again, so it is reapplied on each load until
                        // it expires or is recalled.
                        if ("push".equalsIgnoreCase(content)) {
                            if (pushMap == null) pushMap = new LinkedHashMap<>();
                            if (pushMap.containsKey(group)) {
                                value = pushMap.get(group).getAction();
                                value = mergeJson(value, keyValue);
                                // Writing the merged value back into extra matters because
                                // mergePushRecords appends extra as the whole element for groups
                                // that are new to the config file.
                                extra.put("key_value", value);
                                pushMap.put(group, new PushMessage(value, extra));
                            } else {
                                pushMap.put(group, new PushMessage(keyValue, extra));
                            }
                        } else {
                            sb.append(pushSchedule.getRawLine()).append("\n");
                        }
                    }
                }

                if (recallSet != null) {
                    for (String id : recallSet) recallMap.remove(id);
                }
                // Recalls whose target never appeared in this run stay in the file, so they can
                // cancel the target on a later load.
                if (recallMap != null) {
                    for (PushSchedule schedule : recallMap.values()) {
                        sb.append(schedule.getRawLine()).append("\n");
                    }
                }
                // Runs on its own thread, so loadConfig returns before the config file has been
                // updated.
                if (pushMap != null) mergePushRecords(context, pushMap);
            } catch (Exception e) {
                // Any failure is reported with its full stack trace under an empty id.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.fillInStackTrace().printStackTrace(printWriter);
                PushUtils.report("", "exception", stringWriter.toString());
                try {
                    printWriter.close();
                    stringWriter.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so the patch file is written from whatever sb
                // holds at that point.
                PushUtils.writeFile(pushFile, sb.toString(), false);
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            PushConfig.getInstance().clear();
        }
    }

    /**
     * Only the first line of the config file is parsed, as an object with a "data" array. Each
     * element whose "func_type,section" group is in pushMap gets its key_value merged, with the
     * push values winning. That group is then removed from pushMap, so the groups left over are
     * appended as new elements. If there is no data array, nothing is written and nothing is
     * reloaded. Exceptions are only printed.
     */
    private static void mergePushRecords(final Context context, final Map<String, PushMessage> pushMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File orgFile = getConfigFile(context);
                FileReader fileReader = null;
                BufferedReader bufferedReader;
                String line;
                try {
                    fileReader = new FileReader(orgFile);
                    bufferedReader = new BufferedReader(fileReader);
                    if (!TextUtils.isEmpty(line = bufferedReader.readLine())) {
                        JSONObject jsonObject = new JSONObject(line);
                        JSONArray pushArray = new JSONArray();
                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonObject1 = dataArray.optJSONObject(i);
                                String group = jsonObject1.optString("func_type") + "," + jsonObject1.optString("section");
                                if (pushMap.containsKey(group)) {
                                    jsonObject1.put("key_value", mergeJson(jsonObject1.optString("key_value"), pushMap.get(group).getAction()));
                                    pushArray.put(jsonObject1);
                                    pushMap.remove(group);
                                } else {
                                    pushArray.put(jsonObject1);
                                }
                            }
                            // groups not yet in the config file are appended
                            for (Map.Entry<String, PushMessage> entry : pushMap.entrySet()) {
                                pushArray.put(entry.getValue().getInfo());
                            }

                            jsonObject.put("data", pushArray);
                            PushUtils.writeFile(orgFile, jsonObject.toString(), false);
                            // Reloading after the write makes the cloud config pick up the merged
                            // values.
                            CloudConfigUpdater.getInstance().reload();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Returns append with every key from origin that append lacks copied in, so append's values
     * take precedence. The copied values go through optString, which turns numbers into strings.
     * For example, origin {"a":1,"b":2} and append {"b":5} give {"b":5,"a":"1"}. An empty origin,
     * or either string failing to parse, returns append unchanged.
     */
    private static String mergeJson(String origin, String append) {
        if (!TextUtils.isEmpty(origin)) {
            try {
                JSONObject objOrg = new JSONObject(origin);
                JSONObject objPatch = new JSONObject(append);
                Iterator<String> keys = objOrg.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!objPatch.has(key)) {
                        objPatch.put(key, objOrg.optString(key));
                    }
                }
                return objPatch.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return append;
    }

    /**
     * A non-empty customFilePath overrides the default. Otherwise the file is cloudmsgadv.json in
     * the app-private "deep_cloud_config" directory, which getDir creates if it does not exist.
     */
    public static File getConfigFile(Context context) {
        if (TextUtils.isEmpty(customFilePath)) {
            File dir = context.getApplicationContext().getDir("deep_cloud_config", Context.MODE_PRIVATE);
            return new File(dir, "cloudmsgadv.json");
        } else {
            return new File(customFilePath);
        }
    }
}
