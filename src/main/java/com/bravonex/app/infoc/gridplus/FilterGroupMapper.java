package com.bravonex.app.infoc.gridplus;

/** Maps a filter group's id to the numeric group id that save reports carry; 0 when it has none. */
public class FilterGroupMapper {

    public static int getGroupId(String groupId) {
        if (groupId == null) {
            return 0;
        }
        try {
            return Integer.parseInt(groupId.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
