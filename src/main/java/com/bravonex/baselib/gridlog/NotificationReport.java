/*
 * Builds the "grid_sn_notification2" event. One constructor sets notiType and leaves gcmId at 0,
 * while the other sets gcmId and leaves notiType at 0. popup is never assigned, so it is always
 * sent as 0.
 */
package com.bravonex.baselib.gridlog;

public class NotificationReport extends BaseEvent {
    private int popup;
    private int pushType;
    private int gcmId;

    private byte resultWay;
    private byte notiType;
    private byte operation;

    public NotificationReport(byte resultWay, byte notiType, byte operation, int pushType) {
        this.resultWay = resultWay;
        this.notiType = notiType;
        this.operation = operation;
        this.gcmId = 0;
        this.pushType = pushType;
    }

    /**
     * The two four-argument constructors differ only in the type of the third parameter. Passing a
     * byte there selects the notiType constructor, and passing an int selects this one.
     */
    public NotificationReport(byte resultWay, byte operation, int gcmId, int pushType) {
        this.resultWay = resultWay;
        this.notiType = 0;
        this.operation = operation;
        this.gcmId = gcmId;
        this.pushType = pushType;
    }

    @Override
    public String getEventName() {
        return "grid_sn_notification2";
    }

    public NotificationReport() {

    }

    @Override
    public String toString() {
        return "result_way=" + resultWay +
                "&noti_type=" + notiType +
                "&operation=" + operation +
                "&gcm_id=" + gcmId +
                "&popup=" + popup +
                "&push_type=" + pushType;
    }
}
