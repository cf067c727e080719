/*
 * Keeps per-user sync states in a concurrent map and mirrors them to the app-private file
 * "sync_repo", which is only used if under 24 hours old. Construction either starts a background
 * read of that file or deletes it. Until the read finishes, lookups find nothing and new states
 * are not stored. Each update stamps saveTime and posts a save message to the main looper.
 * Handling that message snapshots the map for a single worker thread, which also runs the read, so
 * writes queue behind it.
 */
package com.bravonex.baselib.sns.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class UserInfoSyncRepository {
    /**
     * Message code that marks a pending save on the handler.
     */
    private static final int MSG_SAVE = 10;
    private final Map<Long, UserInfoSyncState> entries = new ConcurrentHashMap<>();
    /**
     * volatile because the worker thread sets it while other threads read it.
     */
    private volatile boolean loaded;
    private final File syncFile = TheApplication.getApplication().getFileStreamPath("sync_repo");
    /**
     * One worker thread runs reads and writes in submission order, so a write never overlaps the
     * read or another write.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "sync-repository-thread");
        }
    });
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAVE:
                    // The map is copied on the main thread, so the write works on a fixed snapshot
                    // while entries keep changing.
                    submit(new SyncWriteTask(syncFile, new HashMap<>(entries)));
                    return true;
            }
            return false;
        }
    });

    public UserInfoSyncRepository() {
        loadOrExpire();
    }

    private void loadOrExpire() {
        long lastModifySecond = syncFile.lastModified() / 1000L;
        long currentSecond = System.currentTimeMillis() / 1000L;
        // Example: a file modified 3600 s ago is read. A missing file (lastModified 0), one
        // changed in the current second, one dated in the future, or one older than 86400 s is
        // deleted instead, and loaded becomes true at once.
        if (lastModifySecond > 0L && (currentSecond - lastModifySecond > 0L) && (currentSecond - lastModifySecond) < 24 * 3600L) {
            // valid when modified after 0 and within 24 hours.
            submit(new SyncReadTask());
        } else {
            syncFile.delete();
            loaded = true;
        }
    }

    private void submit(Runnable task) {
        // Tasks are dropped silently once the executor is shut down.
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(task);
        }
    }

    void markUpdated(String reason, UserInfoSyncState... state) {
        scheduleSave(reason, 0, state);
    }

    private class SyncReadTask implements Runnable {
        @Override
        public void run() {
            FileInputStream in = null;
            JsonReader reader = null;
            try {
                Gson json = new GsonBuilder().serializeNulls().create();
                in = new FileInputStream(syncFile);
                reader = new JsonReader(new BufferedReader(new InputStreamReader(in, "UTF-8")));
                Map<Long, UserInfoSyncState> states = json.fromJson(reader, new TypeToken<HashMap<Long, UserInfoSyncState>>() {
                }.getType());
                if (states != null && !states.isEmpty()) {
                    long currentSecond = System.currentTimeMillis() / 1000L;
                    for (Map.Entry<Long, UserInfoSyncState> e : states.entrySet()) {
                        UserInfoSyncState saved = e.getValue();
                        // Each entry is checked too: saveTime must be positive, strictly before
                        // now and under 86400 s old. An entry saved within the current second is
                        // therefore skipped.
                        if (saved.saveTime > 0L && (saved.saveTime < currentSecond) && (currentSecond - saved.saveTime < 24 * 3600L)) {
                            // valid when saved after 0 and saved before and within 24 hours.
                            entries.put(e.getKey(), e.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                // Any read or parse failure deletes the file; loaded is still set in finally, so
                // the repository carries on without the saved data.
                syncFile.delete();
            } finally {
                StoragePaths.closeQuietly(in);
                StoragePaths.closeQuietly(reader);
                // loaded turning true is what lets getOrCreate store entries and find existing
                // ones.
                loaded = true;
            }
        }
    }

    /**
     * Static, so it holds no reference to the repository; data must be a map of uid to state
     * matching the TypeToken, and write errors are ignored.
     */
    private static class SyncWriteTask implements Runnable {
        private final File file;
        private final Object data;

        public SyncWriteTask(File file, Object data) {
            this.file = file;
            this.data = data;
        }

        @Override
        public void run() {
            FileOutputStream out = null;
            JsonWriter writer = null;
            try {
                Gson json = new GsonBuilder().serializeNulls().create();
                out = new FileOutputStream(file);
                writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")));
                json.toJson(data, new TypeToken<HashMap<Long, UserInfoSyncState>>() {
                }.getType(), writer);
                writer.flush();
            } catch (Exception ignored) {
            } finally {
                StoragePaths.closeQuietly(out);
                StoragePaths.closeQuietly(writer);
            }
        }
    }

    /**
     * Removing before sending merges bursts, so updates arriving before the handler runs produce a
     * single save. timeDelay is in milliseconds, and markUpdated passes 0.
     */
    private void scheduleSave(String reason, int timeDelay, UserInfoSyncState... saved) {
        if (saved != null) {
            long currentSecond = System.currentTimeMillis() / 1000L;
            for (UserInfoSyncState s : saved) {
                s.saveTime = currentSecond;
            }
        }
        handler.removeMessages(MSG_SAVE);
        handler.sendEmptyMessageDelayed(MSG_SAVE, timeDelay);
    }

    /**
     * Before loading finishes, this returns a fresh state that is not stored, so edits to it are
     * not in the saved snapshot. After loading, a missing uid gets a new stored state.
     */
    UserInfoSyncState getOrCreate(long uid) {
        UserInfoSyncState state = getIfLoaded(uid);
        if (state == null) {
            state = new UserInfoSyncState();
            // put new object when loaded, get from file then put loaded
            if (loaded) {
                entries.put(uid, state);
            }
        }
        return state;
    }

    private UserInfoSyncState getIfLoaded(long uid) {
        UserInfoSyncState state = null;
        if (loaded) {
            state = entries.get(uid);
        }
        return state;
    }
}
