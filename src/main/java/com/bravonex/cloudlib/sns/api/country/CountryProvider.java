/*
 * Works out a country code, preferring the SIM's and then the default locale's, and stores it with
 * its time in AppPreferences so that calls within the next day reuse it.
 */
package com.bravonex.cloudlib.sns.api.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.AppPreferences;

import java.util.Locale;

/** The country sent with requests: the SIM's, else the locale's; kept for a day unless a refresh is forced. */
public class CountryProvider {
    private static final long MAX_AGE = 24 * 60 * 60 * 1000L;

    public static String getRequestCountry(boolean forceRefresh, String dummyPrefix) {
        AppPreferences prefs = AppPreferences.getInstance();
        String cached = prefs.getRequestCountry();
        long now = System.currentTimeMillis();
        // An empty cached value is never reused, so a lookup that found nothing is tried again on
        // the next call.
        if (!forceRefresh && !TextUtils.isEmpty(cached) && now - prefs.getRequesetCountryMillis() < MAX_AGE) {
            return cached;
        }
        String country = null;
        TelephonyManager tm = (TelephonyManager) TheApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        // Upper-casing with the US locale gives the same result whatever the device language, so
        // us becomes US; an empty result is still stored.
        country = country == null ? "" : country.toUpperCase(Locale.US);
        prefs.setRequestCountry(country);
        prefs.setRequesetCountryMillis(now);
        return country;
    }
}
