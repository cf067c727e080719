/*
 * Keeps the app's chosen UI language as an integer index in the default SharedPreferences and
 * turns that index into a Locale. localeForIndex is the one table from index to Locale;
 * resolveLocale adds fallbacks on top of it, getCurrentLocale and getLanguageCode read the saved
 * index through the application context, and setLanguage both persists an index and applies its
 * Locale to a Context's resources. The preferences object is cached in a static field on first
 * use. Two small helpers stamp a Bundle with the current process id and detect a Bundle written by
 * a different process.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravonex.baselib.util.AppLog;

import java.util.Locale;

public class LocaleUtils {
    /**
     * Set lazily by ensurePrefs and then shared by every read and write, all under the key
     * "language".
     */
    private static SharedPreferences prefs;

    /**
     * Always goes through the application context, so the same default preferences file is used
     * whichever Context a caller passes.
     */
    private static void ensurePrefs(Context ctx) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx
                    .getApplicationContext());
        }
    }

    /**
     * @return language ID
     */
    public static int getSavedLanguage(Context ctx) {
        ensurePrefs(ctx);
        // -1 means nothing was saved; localeForIndex has no entry for it, so callers fall back to
        // the system locale or "default".
        return prefs.getInt("language", -1);
    }

    public static Locale getCurrentLocale() {
        // An index with no table entry resolves to the locale of the application's current
        // configuration.
        final Context context = TheApplication.getApplication().getApplicationContext();
        int lang = getSavedLanguage(context);
        return resolveLocale(context, lang);
    }

    /**
     * 獲得當前語言的語言代碼
     *
     * @return 多語言 code； 如果是 -1,則代表跟系統默認一致
     */
    public static String getLanguageCode() {
        final Context context = TheApplication.getApplication().getApplicationContext();
        int lang = getSavedLanguage(context);
        // Unlike getCurrentLocale there is no fallback here: no saved choice, or an index outside
        // 0 to 32, yields "default".
        Locale locale = localeForIndex(lang);
        if (locale == null) return "default";
        String language = locale.getLanguage();
        // Chinese is split by country: index 6 (zh_CN) gives "CN_zh", index 7 (zh_TW) gives
        // "TW_zh", and any other zh locale would also get "TW_zh"; other languages return the bare
        // code, e.g. index 1 (Locale.GERMANY) gives "de".
        if ("zh".equals(language)) {
            String countryCode = locale.getCountry();
            if (!TextUtils.isEmpty(countryCode) && countryCode.toLowerCase().equals("cn")) {
                language = "CN_zh";
            } else {
                language = "TW_zh";
            }
        }
        return language;
    }

    /**
     * These numbers are what saveLanguage persists, so each entry must keep its number;
     * renumbering changes the language that existing saved values map to. Unlisted values,
     * including -1, return null.
     */
    private static Locale localeForIndex(int which) {
        Locale locale = null;
        switch (which) {
            case 0:
                locale = Locale.ENGLISH;
                break;
            case 1:
                locale = Locale.GERMANY;
                break;
            case 2:
                locale = Locale.FRENCH;
                break;
            case 3:
                locale = Locale.JAPANESE;
                break;
            case 4:
                locale = Locale.KOREAN;
                break;
            case 5:
                // Thai carries a country, as do the two Chinese entries that getLanguageCode
                // splits by country.
                locale = new Locale("th", "TH");
                break;
            case 6:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 7:
                locale = Locale.TAIWAN;
                break;
            case 8:
                locale = new Locale("es");
                break;
            case 9:
                locale = new Locale("ar");       // Arabic
                break;
            case 10:
                locale = new Locale("tr");       // Turkish
                break;
            case 11:
                locale = new Locale("ru");       // Russian
                break;
            case 12:
                locale = new Locale("hi");       // Hindi
                break;
            case 13:
                locale = new Locale("in");       // Indonesian
                break;
            case 14:
                locale = new Locale("it");       // Italian
                break;
            case 15:
                locale = new Locale("ms");       // Malay
                break;
            case 16:
                locale = new Locale("pt");       // Portuguese
                break;
            case 17:
                locale = new Locale("uk");       // Ukrainian
                break;
            case 18:
                locale = new Locale("vi");       // Vietnamese
                break;
            case 19:
                locale = new Locale("fa");       // Persian
                break;
            case 20:
                locale = new Locale("pl");       // Polish
                break;
            case 21:
                locale = new Locale("az");       // Azerbaijani
                break;
            case 22:
                locale = new Locale("da");       // Danish
                break;
            case 23:
                locale = new Locale("no");       // Norwegian
                break;
            case 24:
                locale = new Locale("iw");       // Hebrew
                break;
            case 25:
                locale = new Locale("nl");       // Dutch
                break;
            case 26:
                locale = new Locale("ro");       // Romanian
                break;
            case 27:
                locale = new Locale("el");       // Greek
                break;
            case 28:
                locale = new Locale("cs");       // Czech
                break;
            case 29:
                locale = new Locale("hu");       // Hungarian
                break;
            case 30:
                locale = new Locale("bg");       // Bulgarian
                break;
            case 31:
                locale = new Locale("sv");       // Swedish
                break;
            case 32:
                locale = new Locale("sr");       // Serbian
                break;
        }
        return locale;
    }

    /**
     * Falls back first to the locale of ctx's current configuration, and to English only when ctx,
     * its resources or its configuration is null; e.g. which = 40 on a French device returns
     * French.
     */
    public static Locale resolveLocale(Context ctx, int which) {
        Locale locale = localeForIndex(which);
        if (locale == null) {
            if (ctx != null) {
                Resources r = ctx.getResources();
                if (r != null) {
                    Configuration c = r.getConfiguration();
                    if (c != null) {
                        return c.locale;
                    }
                }
            }
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    public static void saveLanguage(Context ctx, int which) {
        ensurePrefs(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("language", which);
        // apply writes to disk asynchronously, but getSavedLanguage sees the new value at once.
        ed.apply();
    }

    /**
     * set and save current language
     */
    public static void setLanguage(Context ctx, int which) {
        // The index is saved as given even when it resolves only through the fallback, so -1
        // stores a follow-the-system choice.
        Locale locale = resolveLocale(ctx, which);

        // The Configuration held by the Resources is changed in place and then pushed back;
        // passing null metrics to updateConfiguration keeps the current DisplayMetrics.
        Configuration conf = ctx.getResources().getConfiguration();
        conf.locale = locale;
        // Saving comes before updateConfiguration, so the choice is stored even when applying it
        // throws.
        saveLanguage(ctx, which);

        try {
            ctx.getResources().updateConfiguration(conf, null);
        } catch (Exception e) {
            AppLog.verbose("Exception e:" + e);
        }
    }

    public static void stampProcessId(Bundle bundle) {
        // Records this process's pid under a fixed key for isOtherProcess to compare against.
        bundle.putInt("photogrid_current_process_id", android.os.Process.myPid());
    }

    public static boolean isOtherProcess(Bundle state) {
        // A null Bundle counts as the same process; a Bundle without the key reads 0, which
        // differs from the current pid, so it counts as another process.
        return state != null && state.getInt("photogrid_current_process_id") != android.os.Process.myPid();
    }
}
