/*
 * Decides whether ad text may be shown by checking it against a comma-separated list of blocked
 * words. The list is kept in the "splash_ad" preference file under "splash_block_list" and falls
 * back to a built-in default string. Each check also queues a Volley request to the URL from
 * AdConfig.getFilterList. Because that request completes asynchronously, a check reads whatever
 * list is stored at that moment, and a successful download replaces it for later checks.
 */
package com.bravonex.ad.banner;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravonex.ad.config.AdConfig;
import com.bravonex.ad.log.AdLog;
import com.bravonex.app.cache.ImageCacheManager;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.util.Singleton;

public class BlackWordFilter {
    /**
     * The Singleton helper builds the instance through create on the first get.
     */
    private static Singleton<BlackWordFilter> instanceHolder = new Singleton<BlackWordFilter>() {
        @Override
        public BlackWordFilter create() {
            return new BlackWordFilter();
        }
    };

    private String tag = "FiterBlackWordUtil";

    /**
     * Taken from ImageCacheManager on the first fetch and reused afterwards.
     */
    RequestQueue requestQueue = null;

    public static BlackWordFilter getInstance() {
        return instanceHolder.get();
    }

    /**
     * Returns true for empty text or when filtering is off. Otherwise it returns false as soon as
     * any blocked word occurs as a case-sensitive substring. Example: with the list "http,virus",
     * the text "Get virus scan" is rejected while "VIRUS" passes.
     */
    public boolean isTextAllowed(String text) {

        if (TextUtils.isEmpty(text)) {
            return true;
        }

        if (!AdConfig.isFilterEnabled()) {
            return true;
        }

        // 更新关键词列表
        fetchBlockWords();

        String blockStr = AdPrefs.getInstance().getString(TheApplication.getAppContext(), "splash_ad",  "splash_block_list", defaultBlockWords);
        try {
            // TextUtils.split keeps empty entries, including one after a trailing comma, and an
            // empty entry is contained in any text.
            String[] avoidWords = TextUtils.split(blockStr ,",");
            blockWords = avoidWords;
            for (String avoidStr : avoidWords) {
                if (text.contains(avoidStr)) {
                    AdLog.logInfo(tag, "find avoid str:" + avoidStr);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    String[] blockWords;
    /**
     * Built-in list used until a download has been stored. Entries are comma-separated and must
     * match exactly, including any spaces inside them.
     */
    String defaultBlockWords = "http,virus,\u0641\u064a\u0631\u0648\u0633\u060c \u062c\u064f\u0631\u0652\u062b\u0648\u0645\u064e\u0647,\u0432\u0438\u0440\u0443\u0441,\u6bd2,viirus,\u0648\u06cc\u0631\u0648\u0633,\u03b9\u03cc\u03c2,\u091b\u0942\u0924 \u0915\u0947 \u0930\u094b\u0917 \u092a\u0948\u0926\u093e \u0915\u0930\u0928\u0947 \u0935\u093e\u0932\u0947 \u0935\u093f\u0937\u093e\u0923\u0941,v\u00edrus,\u30a6\u30a4\u30eb\u30b9,\ubc14\uc774\ub7ec\uc2a4,v\u012bruss,virusas,wirus,\u0432\u0438\u0440\u0443\u0441,\u0e40\u0e0a\u0e37\u0e49\u0e2d \u0e44\u0e27\u0e23\u0e31\u0e2a,vir\u00fcs,\u0432\u0456\u0440\u0443\u0441,\u062c\u0631\u062b\u0648\u0645\u06c1,vi r\u00fat,waarskuwing,\u062a\u064e\u062d\u0652\u0630\u064a\u0631\u060c \u062a\u064e\u0646\u0652\u0628\u064a\u0647\u060c \u0625\u0646\u0652\u0630\u0627\u0631,\u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435,\u8b66\u544a,upozorenje,varov\u00e1n\u00ed,advarsel,waarschuwing,hoiatus,varoitus,avertissement,Warnung,\u03c0\u03c1\u03bf\u03b5\u03b9\u03b4\u03bf\u03c0\u03bf\u03af\u03b7\u03c3\u03b7,\u05d0\u05b7\u05d6\u05d4\u05b8\u05e8\u05b8\u05d4,\u091a\u0947\u0924\u093e\u0935\u0928\u0940,figyelmeztet\u00e9s,a\u00f0v\u00f6run,peringatan,avvertimento,\u8b66\u544a,\uacbd\uace0,br\u012bdin\u0101jums,persp\u0117jimas,peringatan,advarsel,ostrze\u017cenie,przestroga,aviso,aviso,avertisment,\u043f\u0440\u0435\u0434\u043e\u0441\u0442\u0435\u0440\u0435\u0436\u0435\u043d\u0438\u0435,\u0441\u0438\u0433\u043d\u0430\u043b,upozorenje,varovanie,opozorilo,advertencia,aviso,varning,\u0e04\u0e33\u0e40\u0e15\u0e37\u0e2d\u0e19,uyar\u0131,ikaz,\u043f\u043e\u043f\u0435\u0440\u0435\u0434\u0436\u0435\u043d\u043d\u044f,\u0437\u0430\u0441\u0442\u0435\u0440\u0435\u0436\u0435\u043d\u043d\u044f,\u062a\u0646\u0431\u06cc\u06c1,s\u1ef1 c\u1ea3nh b\u00e1o";
    /**
     * Queues a GET for the filter list URL and stores the whole response body as the new list on
     * success. On error the stored list stays unchanged and only a log line is written.
     */
    private void fetchBlockWords() {
        if (requestQueue == null) {
            requestQueue = ImageCacheManager.getInstance().getRequestQueue();
        }
        StringRequest request = new StringRequest(AdConfig.getFilterList(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AdLog.logInfo(tag, "onResponse " + response);
                AdPrefs.getInstance().putString(TheApplication.getAppContext(), "splash_ad",  "splash_block_list", response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AdLog.logInfo(tag, "onErrorResponse:" + error.getMessage());

            }
        });
        requestQueue.add(request);
        // Starting the queue lets the request run even if the borrowed queue was not started yet.
        // Volley's start() first stops any running dispatchers.
        requestQueue.start();
    }



}
