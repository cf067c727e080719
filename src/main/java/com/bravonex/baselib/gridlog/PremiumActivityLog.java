/*
 * Carries member, plan, SKU id, switch target and source for a premium activity event and
 * serializes them, in that order, as a query string.
 */
package com.bravonex.baselib.gridlog;

public class PremiumActivityLog extends BaseEvent {
    private final byte member;
    private final byte plan;
    private final String skuId;
    private final byte switchTo;
    private final byte source;

    public PremiumActivityLog(byte member, byte plan, String skuId, byte switchTo, byte source) {
        this.member = member;
        this.plan = plan;
        this.skuId = skuId;
        this.switchTo = switchTo;
        this.source = source;
    }

    @Override
    public String toString() {
        // A null skuId is written as the text "null" by string concatenation.
        return "member=" + member +
                "&plan=" + plan +
                "&sku_id=" + skuId +
                "&switch_to=" + switchTo +
                "&source=" + source;
    }

    @Override
    public String getEventName() {
        return "grid_premium_activity";
    }
}
