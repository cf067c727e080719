/*
 * Queues events and sends them on one background thread. Each event is a merged copy of the common
 * values, its own values and the event id. Delayed events build up until BATCH_SIZE; other events
 * flush at once. flush takes a snapshot of the queue under the class lock and posts the batch as
 * form-encoded lines; on failure the batch goes back to the front so order is kept. When a local
 * switch is on, each event is also posted to the in-app EventBus.
 */
package com.base.infoc;

import android.content.ContentValues;
import android.content.Context;

import android.net.Uri;

import com.bravonex.data.MessageRecord;
import com.bravonex.xiaoyunkong.EventBus;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Collects usage events with the common values that go with each of them, until they are sent.
 */
public class ReportManager {
    /**
     * Guarded by the class lock like pending; readers get copies through getCommonValues.
     */
    private static final ContentValues commonValues = new ContentValues();
    private static final List<ContentValues> pending = new ArrayList<>();
    /** Delayed events wait until this many are pending. */
    static final int BATCH_SIZE = 20;
    /**
     * One thread sends, so batches go out in the order flush was called.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static String serverUrl;
    private static Context appContext;

    /** The report server; events stay pending while none is set. */
    public static synchronized void setServerUrl(String url) {
        serverUrl = url;
    }

    static synchronized ContentValues getCommonValues() {
        return new ContentValues(commonValues);
    }

    public static synchronized void setCommonValues(Context context, ContentValues values, boolean replace) {
        // With replace false the values are merged: keys in values overwrite, and other keys stay.
        if (replace) {
            commonValues.clear();
        }
        commonValues.putAll(values);
        // Keeps the application context rather than the one passed in, so an activity is not held.
        if (context != null) appContext = context.getApplicationContext();
    }

    public static synchronized void report(String eventId, ContentValues values, boolean delayed) {
        // Event values override common values with the same key, and "event" overrides both.
        ContentValues event = new ContentValues(commonValues);
        event.putAll(values);
        event.put("event", eventId);
        pending.add(event);
        if (appContext != null && appContext.getSharedPreferences("XiaoMaiDian", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
            // Only the caller's own values go into this message, without the common values.
            EventBus.INSTANCE.post(new MessageRecord(values.toString(), eventId, String.valueOf(System.currentTimeMillis())));
        }
        // With delayed true, the 20th pending event triggers a flush; with delayed false every
        // call flushes.
        if (!delayed || pending.size() >= BATCH_SIZE) {
            flush();
        }
    }

    /**
     * Posts the pending events, one form-encoded line each, to the report server. Events that
     * could not be sent are put back for the next flush.
     */
    public static synchronized Future<Boolean> flush() {
        final String url = serverUrl;
        final List<ContentValues> batch = new ArrayList<>(pending);
        // Without a server URL the queue is kept and keeps growing, and the task just returns
        // false.
        if (url != null && !batch.isEmpty()) pending.clear();
        return sender.submit(() -> {
            if (url == null || batch.isEmpty()) return false;
            StringBuilder body = new StringBuilder();
            for (ContentValues event : batch) {
                StringBuilder line = new StringBuilder();
                for (Map.Entry<String, Object> e : event.valueSet()) {
                    if (line.length() > 0) line.append('&');
                    // A null value is sent as the text "null".
                    line.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(String.valueOf(e.getValue())));
                }
                body.append(line).append('\n');
            }
            boolean sent = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any 2xx status counts as sent: 204 / 100 == 2.
                sent = conn.getResponseCode() / 100 == 2;
                conn.disconnect();
            } catch (Exception ignored) {
            }
            if (!sent) {
                synchronized (ReportManager.class) {
                    // The lock is needed because this runs on the sender thread. Putting the batch
                    // at index 0 places it ahead of events queued in the meantime, so the original
                    // order holds.
                    pending.addAll(0, batch);
                }
            }
            return sent;
        });
    }
}
