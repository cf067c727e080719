/*
 * Records a festival page action as act and source bytes rendered into a query string.
 */
package com.bravonex.baselib.gridlog;

public class FestivalPageLog extends BaseEvent {
    private byte act;
    private byte source;

    /**
     * Arguments come in as source then act, the reverse of their order in the output.
     */
    public FestivalPageLog(byte source, byte act) {
        this.act = act;
        this.source = source;
    }

    @Override
    public String toString() {
        return "act=" + act + "&source=" + source;
    }

    @Override
    public String getEventName() {
        return "grid_festivalpage_android";
    }
}
