/*
 * Implements the base library's host services by delegating to app-side singletons. The four
 * cloud-config getters share one pattern: a null keyID uses the key-only lookup, and otherwise the
 * keyID is passed along with the same keys and default. The remaining members forward to country,
 * data-report, flow-log, duration and channel helpers, return fixed values, or do nothing.
 */
package com.bravonex.app.common;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bravonex.app.GridPlusMainDataCollector;
import com.bravonex.app.infoc.ChannelProvider;
import com.bravonex.app.magiccubeconfig.CubeCfgDataWrapper;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.common.RuntimeCheck;
import com.bravonex.baselib.proxy.HostServices;
import com.bravonex.cloudlib.sns.api.country.CountryProvider;

public class CommonLibraryImpl implements HostServices {

    @Override
    public int getCloudConfigIntegerValue(@Nullable Integer keyID, String key1, String key2,
                                          int defaultValue) {
        // A null keyID picks the two-key overload; otherwise the keyID is passed first. In both
        // cases defaultValue comes back when nothing is found.
        if (keyID == null) {
            return CubeCfgDataWrapper.getInt(key1, key2, defaultValue);
        }
        return CubeCfgDataWrapper.getInt(keyID, key1, key2, defaultValue);
    }

    @Override
    public long getCloudConfigLongValue(@Nullable Integer keyID, String key1, String key2,
                                        long defaultValue) {
        // Same null-keyID dispatch as the integer getter.
        if (keyID == null) {
            return CubeCfgDataWrapper.getLong(key1, key2, defaultValue);
        }
        return CubeCfgDataWrapper.getLong(keyID, key1, key2, defaultValue);
    }

    @Override
    public String getCloudConfigStringValue(@Nullable Integer keyID, String key1, String key2,
                                            String defaultValue) {
        if (keyID == null) {
            return CubeCfgDataWrapper.getString(key1, key2, defaultValue);
        }
        return CubeCfgDataWrapper.getString(keyID, key1, key2, defaultValue);
    }

    @Override
    public boolean getCloudConfigBooleanValue(@Nullable Integer keyID, String key1, String key2,
                                              boolean defaultValue) {
        if (keyID == null) {
            return CubeCfgDataWrapper.getBoolean(key1, key2, defaultValue);
        }
        return CubeCfgDataWrapper.getBoolean(keyID, key1, key2, defaultValue);
    }

    public synchronized void reportInfoCmcAvoid() {

    }

    @Override
    public String getRequestCountry(boolean forceRefresh, String dummyPrefix) {

        return CountryProvider.getRequestCountry(forceRefresh,dummyPrefix);
    }

    @Override
    public void reportPGMainData() {
        // Always passes true to the collector.
        GridPlusMainDataCollector.getInstance().reportMainData(true);
    }

    @Override
    public String getApplicationInitFlow() {
        return GridPlusApplication.getLog();
    }


    public String getProcessName() {

        String currentProcessName = RuntimeCheck.getProcessName();
        // Falls back to "ui" when the process name is null or empty; for example, an empty result
        // from RuntimeCheck yields "ui".
        if(TextUtils.isEmpty(currentProcessName)){
            currentProcessName = "ui";
        }

        return currentProcessName;
    }

    @Override
    public long getMaxRecordDuration() {
        return VideoGridUtils.getMaxDurationMs();
    }

    public String getGPChannel() {
        return ChannelProvider.getInstance().getChannel();
    }

    public String getSelfSocialUserId() {
        // Always returns an empty string.
        return "";
    }

    @Override
    public void jobSchedulerPoster() {
    }

    public void reportDebugCmc(int i) {}
}
