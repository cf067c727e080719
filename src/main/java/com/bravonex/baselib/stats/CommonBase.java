/*
 * Holds one process-wide CommonBase set through setInstance. getInstance throws a RuntimeException
 * until that has happened, so setInstance must run first.
 */
package com.bravonex.baselib.stats;

public abstract class CommonBase {
    private static CommonBase instance;
    public static CommonBase getInstance() {
        if(instance != null)
            return instance;
        throw new RuntimeException("Virtual Commmon Base is null");
    }

    public static void setInstance(CommonBase commonBase) {
        instance = commonBase;
    }

    public abstract boolean isEnabled();
    public abstract String getAppId();
    public abstract String getChannel();
}
