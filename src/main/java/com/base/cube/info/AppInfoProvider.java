/*
 * App identity values, each returned as text.
 */
package com.base.cube.info;

public interface AppInfoProvider {
    String getVersion();

    String getPackageName();

    String getAppKey();

    String getChannel();

    String getXaid();

    String getAppName();
}
