/*
 * Carries one job's inputs, with the taskId that progress messages report back; the fields are
 * public and can change after construction.
 */
package com.valtavik.sketchfilter;

import android.graphics.Bitmap;

/** One filter job: the source bitmap, the scale to work at, and the task id that progress messages carry. */
public class AdapterItem {
    public Bitmap bitmap;
    public float scale = 1.0f;
    public int taskId;

    public AdapterItem(Bitmap bitmap, float scale, int taskId) {
        this.bitmap = bitmap;
        this.scale = scale;
        this.taskId = taskId;
    }
}
