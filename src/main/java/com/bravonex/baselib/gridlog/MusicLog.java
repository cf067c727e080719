/*
 * Records music actions as act, type_id and track_id pairs under a fixed event name, with report()
 * filtered through randomHit.
 */
package com.bravonex.baselib.gridlog;

public class MusicLog extends BaseEvent {

    private byte act;
    private int typeId;
    private int trackId;

    public static byte TYPE_ONE = 1;
    public static byte TYPE_TWO = 2;
    public static byte TYPE_THREE = 3;
    public static byte TYPE_FOUR = 4;
    public static byte TYPE_FIVE = 5;
    public static byte TYPE_SIX = 6;
    public static byte TYPE_SEVEN = 7;


    private  final  String gridName = "grid_music_android";
    public MusicLog(byte act, int typeId, int trackId) {
        this.act = act;
        this.typeId = typeId;
        this.trackId = trackId;

    }

    @Override
    public String toString() {
        return  "act=" + act
                + "&type_id=" + typeId
                + "&track_id=" + trackId;
    }

    @Override
    public void report() {

        // When randomHit(10) returns false, the event is dropped silently, so callers cannot
        // assume every report() reaches super.report().
        if (! randomHit(10)){
            return;
        }
        super.report();
    }

    @Override
    public String getEventName() {

        return gridName;
    }
}
