/*
 * Formats login events as query-style attribute strings and sends them through the stats
 * InfocReporter; the instance sends a sign-in result, and the static methods send an action.
 */
package com.bravonex.baselib.gridlog;

/** Reports of the sign-in screens: act is what happened, source where sign-in started, type the login type. */
public class InfocReporter {
    public static final String LOGIN_EVENT = "grid_login";
    public static final String LOGIN_PAGE_EVENT = "grid_login_page";

    private final byte account;
    private final byte sns;
    private final byte act;
    private final byte result;

    /** A sign-in result: account is where it started, sns the provider, result 1 success and 2 failure. */
    public InfocReporter(byte account, byte sns, byte act, byte result) {
        this.account = account;
        this.sns = sns;
        this.act = act;
        this.result = result;
    }

    public void report() {
        // Bytes print as signed decimals, e.g. result 2 gives result=2.
        com.bravonex.baselib.stats.InfocReporter.report(LOGIN_EVENT,
                "account=" + account + "&sns=" + sns + "&act=" + act + "&result=" + result, false);
    }

    /**
     * Same attributes as reportAction, but under the login event instead of the page event.
     */
    public static void report(int act, int source, int loginType) {
        com.bravonex.baselib.stats.InfocReporter.report(LOGIN_EVENT, attrs(act, source, loginType), false);
    }

    public static void reportAction(int act, int source, int loginType) {
        com.bravonex.baselib.stats.InfocReporter.report(LOGIN_PAGE_EVENT, attrs(act, source, loginType), false);
    }

    /**
     * E.g. act 2, source 5 and login type 1 give act=2&source=5&login_type=1.
     */
    private static String attrs(int act, int source, int loginType) {
        return "act=" + act + "&source=" + source + "&login_type=" + loginType;
    }
}
