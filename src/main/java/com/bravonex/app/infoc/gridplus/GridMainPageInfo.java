/*
 * Immutable main-page event named grid_mainpage_android, carrying an action code, a popup flag, an
 * app language and a red-dot flag, sent through sendReport.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

public class GridMainPageInfo extends BaseEvent {
    private final byte action1;
    private final byte popup;
    private final String appLang;
    private final byte redDot;

    /**
     * Fills appLang with an empty string and redDot with 0, so the output ends with
     * app_lang=&reddot=0.
     */
    public GridMainPageInfo(byte action1, byte popup) {
        this(action1, popup, "", (byte) 0);
    }

    public GridMainPageInfo(byte action1, byte popup, String appLang, byte redDot) {
        this.action1 = action1;
        this.popup = popup;
        this.appLang = appLang;
        this.redDot = redDot;
    }

    @Override
    public String getEventName() {
        return "grid_mainpage_android";
    }

    @Override
    public String toString() {
        return "action_1=" + action1
                + "&popup=" + popup
                + "&app_lang=" + appLang
                + "&reddot=" + redDot;
    }

    public void sendReport() {
        super.report();
    }
}
