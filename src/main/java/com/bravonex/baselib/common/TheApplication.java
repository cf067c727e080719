/*
 * Keeps the running Application in a static field so library code can reach the application
 * context without being handed one.
 */
package com.bravonex.baselib.common;

import android.app.Application;
import android.content.Context;

/**
 * The application base that the libraries read their context from.
 */
public class TheApplication extends Application {
    private static TheApplication instance;
    private String gaid;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is null until this runs, so the static getters work only after the
        // application's onCreate.
        instance = this;
    }

    public static TheApplication getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** The advertising id, once one has been read; null before that. */
    public String getGaid() {
        return gaid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }
}
