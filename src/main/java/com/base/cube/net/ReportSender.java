package com.base.cube.net;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

import com.base.cube.env.AppEnvironment;
import com.base.cube.info.ExtendedAppInfo;

/**
 * Description: 上报工具类
 */

public class ReportSender {

    private static ReportSender instance;
    private String commonParams;

    public static ReportSender getInstance() {
        if (instance == null) {
            synchronized (ReportSender.class) {
                if (instance == null) {
                    instance = new ReportSender();
                }
            }
        }
        return instance;
    }


    /**
     * @param strReqUrl 接口
     * @param nRetSum 重试次数
     * @param nResCode 接口返回值
     * @param strLog 错误返回值
     */
    public void reportFailure(String strReqUrl, int nRetSum, int nResCode, String strLog) {
        // nResCode is compared with 200 and sent as the server return value, so it carries the
        // HTTP status code.
        int netType;
        Context context = AppEnvironment.getAppContext();
        if (nResCode == 200) {
            // 正常,不上报
            return;
        }
        // A report is sent only once retries are used up (nRetSum <= 0), and only for the two
        // endpoints matched by substring.
        if (nRetSum <= 0 && strReqUrl != null) {

            if (strReqUrl.contains("getversions")) {
                String uuid = DeviceUtils.getDeviceId(context);
                netType = AppEnvironment.getNetworkType2(context);
                // State "-1" marks failure, while reportStatus sends "0" for success.
                getInstance().reportVersionStatus(uuid, "-1", nResCode + "", netType + "", strLog);
            } else if (strReqUrl.contains("GetCloudMsgAdv")) {
                String uuid = DeviceUtils.getDeviceId(AppEnvironment.getAppContext());
                netType = AppEnvironment.getNetworkType2(context);
                getInstance().reportCloudMsgStatus(uuid, "-1", nResCode + "", netType + "", strLog);
            }
        }
    }

    /**
     * Description: 上报接口调用相关信息 （成功接口）
     */
    public void reportStatus(String strReqUrl, int nResCode) {
        Context context = AppEnvironment.getAppContext();
        // strReqUrl must be non-null here, because unlike reportFailure this method does not check
        // it.
        if (strReqUrl.contains("getversions")) {
            String uuid = DeviceUtils.getDeviceId(AppEnvironment.getAppContext());
            int netType = AppEnvironment.getNetworkType2(context);
            getInstance().reportVersionStatus(uuid, "0", nResCode + "", netType + "", "");
        } else if (strReqUrl.contains("GetCloudMsgAdv")) {
            String uuid = DeviceUtils.getDeviceId(AppEnvironment.getAppContext());
            int netType = AppEnvironment.getNetworkType2(context);
            getInstance().reportCloudMsgStatus(uuid, "0", nResCode + "", netType + "", "");
        }
    }

    /**
     * Description: 配置升级接口状态信息上报
     *
     * @param strUUid      用户id
     * @param strUrlState  请求状态
     * @param strUrlReqnum 服务端返回值
     * @param strNetError  网络类型
     * @param strLogReq    错误接口返回值
     */
    public void reportVersionStatus(String strUUid, String strUrlState, String strUrlReqnum, String strNetError, String strLogReq) {

        try {
            // The reporter is looked up by reflection. If the class or method is absent, the
            // exception is swallowed and nothing is reported.
            Class<?> reportClass = Class.forName("com.base.infoc.a");
            Method rptGetVersionStatu = reportClass.getMethod("reportGetVersionStatu", String.class, String.class,
                    String.class, String.class, String.class, String.class);
            // Each report builds a new instance through the class's no-argument constructor.
            Object reporter = reportClass.newInstance();
            rptGetVersionStatu.invoke(reporter, strUUid, strUrlState, strUrlReqnum, strNetError, strLogReq,
                    getCommonParams());

        } catch (Exception e) {
        }
    }

    /**
     * Description: 云端消息状态上报信息
     *
     * @param strUUid      用户id
     * @param strUrlState  请求状态
     * @param strUrlReqnum 服务端返回值
     * @param strNetError  网络类型
     * @param strLogReq    错误接口返回值
     */
    public void reportCloudMsgStatus(String strUUid, String strUrlState, String strUrlReqnum, String strNetError, String strLogReq) {
        try {
            Class<?> reportClass = Class.forName("com.base.infoc.a");
            Method rptGetCloudMsgStatu = reportClass.getMethod("reportGetCloudMsgStatu", String.class, String.class,
                    String.class, String.class, String.class, String.class);
            Object reporter = reportClass.newInstance();
            rptGetCloudMsgStatu.invoke(reporter, strUUid, strUrlState, strUrlReqnum, strNetError, strLogReq,
                    getCommonParams());

        } catch (Exception e) {
        }
    }


    private String getCommonParams() {
        // The result is built once and cached, so the values are captured at first use. If the
        // built string is empty, it is rebuilt on the next call.
        if (TextUtils.isEmpty(commonParams)) {
            ContentValues values = new ContentValues();
            values.put("xaid", ExtendedAppInfo.getXaid());
            values.put("ver", ExtendedAppInfo.getVersion());
            values.put("channel", ExtendedAppInfo.getChannel());
            values.put("pkg_name", ExtendedAppInfo.getPackageName());
            values.put("mcc", ExtendedAppInfo.getMcc());
            values.put("mnc", ExtendedAppInfo.getMnc());
            values.put("brand", DeviceUtils.getBrand());
            values.put("model", DeviceUtils.getModel());
            values.put("language_setting",
                    DeviceUtils.getLanguageSetting(AppEnvironment.getAppContext()));
            values.put("country_setting",
                    DeviceUtils.getCountrySetting(AppEnvironment.getAppContext()));
            values.put("osver", DeviceUtils.getOsVersion(AppEnvironment.getAppContext()));
            values.put("api_level", DeviceUtils.getApiLevel());
            commonParams = DeviceUtils.toQueryString(values);
        }
        return commonParams;
    }

}
