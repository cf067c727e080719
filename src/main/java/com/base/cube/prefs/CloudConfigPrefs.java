package com.base.cube.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.base.cube.env.AppEnvironment;

public class CloudConfigPrefs {
    private static CloudConfigPrefs m_pInstance;
    // 上下文
    private Context m_Context;
    // SharedPreferences
    private SharedPreferences m_Prefs;

    /**
     * AppEnvironment.setAppContext must run first. Otherwise the context is null and this
     * constructor throws.
     */
    private CloudConfigPrefs() {
        m_Context = AppEnvironment.getAppContext();
        m_Prefs = m_Context.getSharedPreferences("cloudconfig", Context.MODE_PRIVATE);
    }

    /**
     * 获取 SharePreferences实例
     */
    public static CloudConfigPrefs getInstance() {
        // The instance is created lazily, and the class lock keeps concurrent first calls to a
        // single instance.
        if (m_pInstance == null) {
            synchronized (CloudConfigPrefs.class) {
                if (m_pInstance == null) {
                    m_pInstance = new CloudConfigPrefs();
                }
            }
        }
        return m_pInstance;
    }

    /**
     * 保存字符串
     *
     * @param key 关键字
     * @param value  值
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor edit = m_Prefs.edit();
        edit.putString(key, value);
        // commit writes synchronously, so the value is stored on disk when this method returns.
        edit.commit();
    }

    /**
     * 获取字符串值
     *
     * @param key 关键字
     * @param defValue 默认值
     * @return 保存的值
     */
    public String getString(String key, String defValue) {
        return m_Prefs.getString(key, defValue);
    }


    /**
     * 保存长整形
     *
     * @param key 关键字
     * @param value 值
     */
    public void putLong(String key, Long value) {
        SharedPreferences.Editor edit = m_Prefs.edit();
        // The Long is unboxed here, so a null value throws.
        edit.putLong(key, value);
        edit.commit();
    }

    /**
     * 获取长整形
     *
     * @param key 关键字
     * @param defValue 默认值
     * @return 保存的值
     */
    public long getLong(String key, long defValue) {
        return m_Prefs.getLong(key, defValue);
    }

    /**
     * 保存布尔值
     *
     * @param key 关键字
     * @param value 值
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = m_Prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * 获取布尔值
     *
     * @param key 关键字
     * @param defValue 默认值
     * @return 保存的值
     */
    public boolean getBoolean(String key, boolean defValue) {
        return m_Prefs.getBoolean(key, defValue);
    }

}
