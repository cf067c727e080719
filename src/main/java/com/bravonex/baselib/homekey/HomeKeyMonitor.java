/*
 * Keeps one process-wide monitor that forwards home-key and recent-apps broadcasts to registered
 * listeners. The broadcast receiver is registered on the application context when the first
 * listener is added, and unregistered when the last one is removed, so the size of the listener
 * map decides whether the receiver is active. Only broadcasts whose "reason" extra is "homekey" or
 * "recentapps" are passed on.
 */
package com.bravonex.baselib.homekey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This monitor is used to receive events boadcasted by the home key and recent key.
 *
 */
public class HomeKeyMonitor {
    private static HomeKeyMonitor instance;
    /**
     * Keyed by listener hashCode, so two listeners with equal hash codes replace each other and
     * only the later one is kept.
     */
    private HashMap<Integer, HomeKeyListener> listeners = new HashMap<>();
    private final Context appContext;

    public interface HomeKeyListener {

        /**
         * notified after home key pressed or recent key pressed
         *
         * @param reason "homekey" for home key.
         *               "recentapps" for recent key.
         */
        void onReceived(String reason);
    }

    private HomeKeyMonitor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized HomeKeyMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new HomeKeyMonitor(context);
        }
        return instance;
    }

    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                // Loops over a copy of the keys, so a listener that adds or removes listeners
                // inside onReceived does not change this loop while it runs.
                for (Integer key : new ArrayList<>(listeners.keySet())) {
                    if (listeners.get(key) != null) {
                        listeners.get(key).onReceived(reason);
                    }
                }
            }
        }
    };

    public void addListener(HomeKeyListener listener) {
        if (listener != null) {
            // Registration happens before the put, while the map is still empty; adding a listener
            // that is already present only puts it again and does not register twice.
            if (listeners.isEmpty()) {
                appContext.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
            listeners.put(listener.hashCode(), listener);
        }
    }

    public void removeListener(HomeKeyListener listener) {
        if (listener != null && listeners.containsKey(listener.hashCode())) {
            listeners.remove(Integer.valueOf(listener.hashCode()));
            if (listeners.isEmpty()) {
                appContext.unregisterReceiver(homeKeyReceiver);
            }
        }
    }
}
