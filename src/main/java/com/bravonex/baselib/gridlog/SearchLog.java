/*
 * Records a search action as search_type and act bytes under a per-instance event name, with TYPE_
 * and ACT_ constants each valued 1 or 2.
 */
package com.bravonex.baselib.gridlog;

public class SearchLog extends BaseEvent {

    private String gridName = "grid_search_material";
    private byte searchType;
    private byte act;
    public static byte TYPE_MATERIAL = 1;
    public static byte TYPE_STYLE = 2;
    public static byte ACT_ONE = 1;
    public static byte ACT_TWO = 2;

    public SearchLog(byte searchType, byte act) {
        this.searchType = searchType;
        this.act = act;
    }

    @Override
    public String getEventName() {
        return gridName;
    }

    @Override
    public String toString() {
        return "search_type=" + searchType
                + "&act=" + act;
    }
}
