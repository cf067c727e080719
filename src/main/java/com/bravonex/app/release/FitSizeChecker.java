/*
 * Keeps, for each ratio step, either a confirmed edge or the index of the next edge to try, and
 * mirrors both into private preferences. A caller asks check for an edge, tries a save at it, then
 * reports with markSaved or markFailed, which store the step and recompute hasFitSize. Repeating
 * this walks each step down SIZES until an edge is confirmed.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Finds, once per device, the largest output edge that each container ratio step (0..5, see
 * ReleaseBaseActivity.onSaveError) can be saved at. check names the next edge to probe for a step
 * (0 once the step's edge is known); markSaved/markFailed record a probe's outcome. Results are
 * kept in preferences so a search is not repeated.
 */
public class FitSizeChecker {
    /**
     * Edges are probed largest first, and markFailed relies on this descending order.
     */
    static final int[] SIZES = {2560, 2048, 1660, 1080, 720};
    private static final int STEPS = 6;

    public boolean hasFitSize;
    private final SharedPreferences prefs;
    /** Per step: the edge known to save, or 0. */
    private final int[] fitSize = new int[STEPS];
    /** Per step: index in SIZES of the next edge to probe. */
    private final int[] nextIndex = new int[STEPS];
    private int lastProgress;

    public FitSizeChecker(Context context) {
        prefs = context.getSharedPreferences("fit_size_checker", Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        for (int i = 0; i < STEPS; i++) {
            fitSize[i] = prefs.getInt("fit_" + i, 0);
            nextIndex[i] = prefs.getInt("next_" + i, 0);
        }
    }

    public void reset() {
        hasFitSize = false;
        lastProgress = 0;
    }

    /**
     * The edge to probe at step, or 0 when the step's edge is known. init (the first check of a
     * search) re-reads the stored results; persist keeps what marks record.
     */
    public int check(Context context, int size, int step, boolean init, boolean persist) {
        if (init) {
            load();
        }
        // A step that is out of range or already has a confirmed edge yields 0, which tells the
        // caller to stop probing it.
        if (step < 0 || step >= STEPS || fitSize[step] != 0) {
            return 0;
        }
        // The index is clamped to the last entry, so a stored index past the end still yields 720.
        return SIZES[Math.min(nextIndex[step], SIZES.length - 1)];
    }

    /** The probe of size at step saved. */
    public void markSaved(Context context, int size, int step, boolean vertical) {
        if (step < 0 || step >= STEPS) return;
        fitSize[step] = size;
        store(step);
    }

    /** The probe of size at step failed: the next smaller edge is probed, the smallest is taken as is. */
    public void markFailed(Context context, int size, int step, boolean vertical) {
        if (step < 0 || step >= STEPS) return;
        int i = 0;
        while (i < SIZES.length && SIZES[i] > size) i++;
        // When no smaller edge is left (for example 720 fails, i is 4), 720 is stored as the
        // step's edge anyway, which ends that step.
        if (i + 1 >= SIZES.length) {
            fitSize[step] = SIZES[SIZES.length - 1];
        } else {
            nextIndex[step] = i + 1;
        }
        store(step);
    }

    private void store(int step) {
        prefs.edit().putInt("fit_" + step, fitSize[step]).putInt("next_" + step, nextIndex[step]).apply();
        // hasFitSize ends up true only when all six steps hold a nonzero edge.
        hasFitSize = true;
        for (int s : fitSize) {
            hasFitSize &= s != 0;
        }
    }

    /** Progress of the running probe (the save message's code), for the step and edge being probed. */
    public void update(int progress, int size, int step) {
        lastProgress = progress;
    }

    public void release() {
        lastProgress = 0;
    }
}
