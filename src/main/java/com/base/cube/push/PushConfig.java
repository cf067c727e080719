/*
 * Stores boolean push settings in a private SharedPreferences file through one lazily created
 * shared instance; each write commits synchronously, and clear and remove return whether their
 * commit succeeded.
 */
package com.base.cube.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.base.cube.env.AppEnvironment;

public class PushConfig {
    private Context context;
    private static PushConfig instance;
    private SharedPreferences preferences;


    private PushConfig() {
        this.context = AppEnvironment.getAppContext();
        preferences = context.getSharedPreferences("cube_push_data_config", Context.MODE_PRIVATE);
    }

    public static PushConfig getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (instance == null) {
            synchronized (PushConfig.class) {
                if (instance == null)
                    instance = new PushConfig();
            }
        }
        return instance;
    }

    public void setBoolean(String key, boolean data) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, data);
        // commit writes to storage before returning; its success flag is dropped here, unlike in
        // clear and remove.
        editor.commit();
    }


    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
    
    public boolean clear() {
        return preferences.edit().clear().commit();
    }
    
    public boolean remove(String key) {
      return  preferences.edit().remove(key).commit();
    }
}
