/*
 * Runs one ffmpeg command at a time. execute refuses while the stored task still runs, records a
 * new task as current, and hands the command and the task's observer wrapper to the manager. reset
 * cancels a live task and forgets it, so the next execute can start.
 */
package com.bravonex.ffmpeg;

import android.content.Context;

import com.bravonex.baselib.DisposableObserverBase;

/** FFmpegManager's engine: one command at a time through FFmpegManager2 and AMFService. */
public class ShareInfo {
    private final FFmpegManager2 manager;
    private FFmpegTask current;

    public ShareInfo(Context context) {
        manager = new FFmpegManager2(context);
    }

    public boolean isReady() {
        return current == null || !current.isRunning();
    }

    public void reset() {
        if (current != null && current.isRunning()) current.cancel();
        current = null;
    }

    public FFmpegTask execute(String[] command, DisposableObserverBase<String> observer, int timeoutMinutes) throws ShareSessionState {
        if (!isReady()) throw new ShareSessionState("FFmpeg command is already running");
        FFmpegTask task = new FFmpegTask();
        current = task;
        try {
            // The timeout is passed as timeoutMinutes * 60, so 5 becomes 300.
            task.setClient(manager.run(command, task.watch(observer), timeoutMinutes * 60));
        } catch (FFmpegException e) {
            // Clearing current on failure lets isReady report true again; the manager's message
            // moves into ShareSessionState.
            current = null;
            throw new ShareSessionState(e.getMessage());
        }
        return task;
    }
}
