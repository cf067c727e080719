package com.bravonex.app.release;

import com.bravonex.baselib.util.AppLog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Logs what a touch gesture did to a canvas item: the item's place, angle and scale when the
 * gesture starts are compared with those when it ends.
 */
public final class ItemEditLogger {
    public static final ItemEditLogger INSTANCE = new ItemEditLogger();

    private final Map<BaseItem, float[]> starts = new WeakHashMap<>();

    private ItemEditLogger() {
    }

    private static float[] state(BaseItem item) {
        return new float[]{item.getTranslateX(), item.getTranslateY(), item.getRotation(), item.getScale()};
    }

    /** Records the item's state once per gesture; later calls before onEditEnd keep the first. */
    public synchronized void onEditStart(BaseItem item) {
        if (!starts.containsKey(item)) {
            starts.put(item, state(item));
        }
    }

    public synchronized void onEditEnd(BaseItem item) {
        float[] start = starts.remove(item);
        if (start == null) {
            return;
        }
        float[] end = state(item);
        if (start[0] != end[0] || start[1] != end[1]) {
            AppLog.debug(item.getClass().getSimpleName() + " moved by " + (end[0] - start[0]) + ", " + (end[1] - start[1]));
        }
        if (start[2] != end[2]) {
            AppLog.debug(item.getClass().getSimpleName() + " rotated to " + end[2]);
        }
        if (start[3] != end[3]) {
            AppLog.debug(item.getClass().getSimpleName() + " scaled to " + end[3]);
        }
    }
}
