package com.bravonex.baselib.stats;

import java.util.Random;

/**
 * Both send methods pass getEventName() and toString() to InfocReporter and differ only in the
 * immediately flag.
 */
public abstract class BaseReport {
    public void report() {
        InfocReporter.report(getEventName(), toString(), false);
    }

    public void reportImmediately() {
        InfocReporter.report(getEventName(), toString(), true);
    }

    public abstract String getEventName();

    @Override
    public abstract String toString();

    /**
     * nextInt(100) yields 0 to 99, so 30 hits about 30% of the time, 0 never hits and 100 always
     * does.
     */
    protected static boolean randomHit(int percentage) {
        return new Random().nextInt(100) < percentage;
    }
}
