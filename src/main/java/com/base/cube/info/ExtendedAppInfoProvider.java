/*
 * Adds device, account and build values to AppInfoProvider and maps the basic getters onto them
 * through default methods. SIM values come from the TelephonyManager of the app context. Each one
 * gives an empty string when it can't be read.
 */
package com.base.cube.info;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.base.cube.env.AppEnvironment;

import java.util.Locale;

/**
 * App and device values for the config and push requests. The host answers the app side; the
 * SIM values are read from the device.
 */
public interface ExtendedAppInfoProvider extends AppInfoProvider {
    String getDeviceId();

    String getVersionName();

    String getSubChannel();

    String getAccountId();

    String getUserTag();

    String getOsName();

    String getManufacturer();

    String getSdkVersion();

    String getProductName();

    String getExtra();

    @Override
    default String getVersion() {
        return getVersionName();
    }

    @Override
    default String getXaid() {
        return getDeviceId();
    }

    @Override
    default String getAppName() {
        return getProductName();
    }

    @Override
    default String getAppKey() {
        // Returns the locale text, not a separate key, so overriding getLanguage changes both.
        return getLanguage();
    }

    default String getLanguage() {
        Locale l = Locale.getDefault();
        // English in the US gives "en_US"; a locale without a country gives just "en".
        return l.getCountry().isEmpty() ? l.getLanguage() : l.getLanguage() + "_" + l.getCountry();
    }

    default String getImsi() {
        try {
            // A missing permission or a null manager ends up in the catch and gives an empty
            // string.
            return telephony().getSubscriberId();
        } catch (Exception e) {
            return "";
        }
    }

    default String getCarrier() {
        TelephonyManager tm = telephony();
        return tm != null ? tm.getSimOperatorName() : "";
    }

    default String getMcc() {
        TelephonyManager tm = telephony();
        String op = tm != null ? tm.getSimOperator() : null;
        // The SIM operator is the MCC followed by the MNC: "310260" gives "310" here and "260"
        // from getMnc.
        return op != null && op.length() >= 3 ? op.substring(0, 3) : "";
    }

    default String getMnc() {
        TelephonyManager tm = telephony();
        String op = tm != null ? tm.getSimOperator() : null;
        // More than three characters are needed, so an operator of exactly three digits gives an
        // empty MNC.
        return op != null && op.length() > 3 ? op.substring(3) : "";
    }

    static TelephonyManager telephony() {
        Context c = AppEnvironment.getAppContext();
        // Null when no app context is set; each caller above handles that case.
        return c == null ? null : (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
