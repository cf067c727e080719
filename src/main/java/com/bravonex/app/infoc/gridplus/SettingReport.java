/*
 * Reports a settings event through two static helpers that fix the settings type to 1 or 2 and
 * pass the act through; the private constructor keeps callers on those helpers.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

public class SettingReport extends BaseEvent
{
    private final byte settingsType;
    private final byte act;

    private SettingReport(byte settingsType, byte act)
    {
        this.settingsType = settingsType;
        this.act = act;
    }

    @Override
    public String toString()
    {
        return "settingstype=" + settingsType + "&act=" + act;
    }

    public static void reportSettingsMain(byte act)
    {
        new SettingReport((byte) 1, act).report();
    }

    public static void reportSettingsExtra(byte act)
    {
        new SettingReport((byte) 2, act).report();
    }

    @Override
    public String getEventName()
    {
        return "grid_setting_android";
    }
}
