/*
 * Holds a channel string and three byte flags as an immutable event named grid_maindata_android,
 * which toString joins as key=value pairs separated by ampersands.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

public class GridMainDataInfo extends BaseEvent {
    private final String gpChannel;
    private final byte account;
    private final byte userType;
    private final byte liteVersion;

    public GridMainDataInfo(String gpChannel, byte account, byte userType, byte liteVersion) {
        this.gpChannel = gpChannel;
        this.account = account;
        this.userType = userType;
        this.liteVersion = liteVersion;
    }

    @Override
    public String getEventName() {
        return "grid_maindata_android";
    }

    @Override
    public String toString() {
        return "gpchannel=" + gpChannel
                + "&account=" + account
                + "&usertype=" + userType
                + "&liteversion=" + liteVersion;
    }
}
