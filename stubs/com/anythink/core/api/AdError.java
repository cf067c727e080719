/* Stand-in for the TopOn (AnyThink) SDK, which no registry serves: holds only the members the app calls; it loads no ad and reports no fill through the listener. */
package com.anythink.core.api;

public class AdError {
    public static final String NO_FILL = "4001";
    private final String code;
    private final String desc;

    public AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    static AdError noFill() {
        return new AdError(NO_FILL, "no fill: TopOn is not present in this build");
    }

    public String getCode() { return code; }

    public String getDesc() { return desc; }

    @Override
    public String toString() { return code + ": " + desc; }
}
