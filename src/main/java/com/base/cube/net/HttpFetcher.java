package com.base.cube.net;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.base.cube.deepcloudconfig.CloudConfigCache;
import com.base.cube.info.AppInfo;
import com.base.cube.prefs.CloudConfigPrefs;

/**
 * 提供http访问接口
 */

public class HttpFetcher {

    /**
     * 备用域名索引
     */
    private static int backupIndex;

    /**
     * HTTP请求返回码
     */
    private static int lastResponseCode = 0;
    /**
     * 主动上报的错误信息
     */
    private static String lastErrorLog = "";

    /**
     * This method recurses: each failed attempt retries with the next backup host and nRetryTimes
     * reduced by one. For example, a first call with 3 makes attempts with 3, 2, 1 and finally 0.
     */
    public static String fetch(String strUrl, int nTimeout, int nRetryTimes) {
        // 主动上报错误信息
        JSONObject jsonLog = new JSONObject();
        // Reporting comes before the argument check, so the last call (nRetryTimes 0) reports the
        // status code and error log of the previous attempt.
        ReportSender.getInstance().reportFailure(strUrl, nRetryTimes, lastResponseCode, lastErrorLog);
        // A null URL or zero retries stops the recursion and returns null.
        if (strUrl == null || nTimeout <= 0 || nRetryTimes <= 0) {
            return null;
        }

        String strResult = null;
        HttpURLConnection connection = null;
        BufferedReader bfReader = null;
        try {
            URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            AppLogger.log("url:" + strUrl);
            connection.setConnectTimeout(nTimeout);
            connection.setReadTimeout(nTimeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "utf8");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.connect();

            // 取得返回的数据
            int nResCode = connection.getResponseCode();
            lastResponseCode = nResCode;
            // Only codes 200 through 207 are read as success. Any other code goes on to the backup
            // host.
            if (nResCode >= HttpURLConnection.HTTP_OK
                    && nResCode <= 207) {
                StringBuilder builder = new StringBuilder();
                char[] b = new char[1024];
                bfReader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                for (;;) {
                    int rn = bfReader.read(b);
                    if (rn < 0) {
                        // An empty body leaves strResult null, so it counts as a failure and
                        // triggers a retry.
                        if (builder.length() > 0) {
                            strResult = builder.toString();
                            ReportSender.getInstance().reportStatus(
                                    strUrl, nResCode);
                        }
                        break;
                    }
                    if (rn > 0)
                        builder.append(b, 0, rn);
                }
            }
            if (connection != null)
                connection.disconnect();
            if (bfReader != null)
                bfReader.close();
        } catch (Exception e) {
            try {
                jsonLog.put("exception doGetString", e.toString());
            } catch (JSONException ignored) {

            }
        }

        if (strResult == null) {
            String strNewUrl = null;
            try {
                // backupIndex is static and is not reset, so failures across separate calls keep
                // moving down the backup list.
                strNewUrl = getBackupUrl(strUrl,backupIndex++);
            } catch (Exception e1) {
                try {
                    jsonLog.put("exception initBackupUrl", e1.toString());
                } catch (JSONException ignored) {

                }
            } finally {
                // 没有备用域名时以null重试，只用于上报失败
                lastErrorLog = jsonLog.toString();
                // If getBackupUrl threw, strNewUrl is null, and the next call only reports and
                // returns null.
                strResult = fetch(strNewUrl, nTimeout, nRetryTimes - 1);
            }

        }
        AppLogger.log("result:" + strResult);
        return strResult;
    }

    private static String getBackupUrl(String origUrl,int index) throws Exception {
        // 取得备用域名;
        ArrayList<String> oriList = new ArrayList<>();
        String strBakup;
        // An empty app key or "zh_CN" selects the dns_cn list.
        if (TextUtils.isEmpty(AppInfo.getAppKey()) || AppInfo.getAppKey().equals("zh_CN")) {
            strBakup = CloudConfigPrefs.getInstance().getString("dns_cn", "");
        } else {
            strBakup = CloudConfigPrefs.getInstance().getString("dns", "");
        }

        // An empty or invalid stored list throws here, and the caller catches it.
        JSONArray jsonArray = new JSONArray(strBakup);

        for (int i = 0; i < jsonArray.length(); i++) {
            oriList.add(jsonArray.getString(i));
        }

        // Both host templates are replaced by the same backup host. Once index passes the end of
        // the list, the original URL is retried unchanged.
        if (oriList.size() > index) {
            return origUrl.replace(CloudConfigCache.getInstance().
                    secondaryHostTemplate, oriList.get(index)).replace(CloudConfigCache.getInstance().
                    primaryHostTemplate, oriList.get(index));
        } else {
            return origUrl;
        }
    }
}
