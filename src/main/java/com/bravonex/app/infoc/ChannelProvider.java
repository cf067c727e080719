package com.bravonex.app.infoc;

import com.bravonex.baselib.common.AppVersion;

/**
 * The distribution channel that reports carry.
 */
public class ChannelProvider {
    private static final ChannelProvider INSTANCE = new ChannelProvider();

    public static ChannelProvider getInstance() {
        return INSTANCE;
    }

    public String getChannel() {
        return AppVersion.getGpChannel();
    }
}
