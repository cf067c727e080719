/*
 * Wraps SharedPreferences reads and writes for a named preference file behind a lazily created
 * shared instance. Each put opens the file by name in private mode, writes one key and hands the
 * editor to applyEditor. Each get returns the stored value or the caller's default. Any exception
 * along the way is swallowed, so a write can fail without notice and a read falls back to the
 * default.
 */
package com.bravonex.ad.banner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class AdPrefs {
    static AdPrefs instance;

    /**
     * Creates the shared instance on the first call, with no locking.
     */
    public static AdPrefs getInstance(){
        if(null == instance){
            instance = new AdPrefs();
        }
        return instance;
    }

    public void putLong(Context context, String prefName, String key, long value) {
        try{
            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.putLong(key, value);
            applyEditor(editor);
        }catch(Exception e){

        }
    }

    public void putInt(Context context, String prefName, String key, int value) {
        try{
            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            applyEditor(editor);
        }catch(Exception e){

        }
    }

    /**
     * Returns defaultValue both when the key is absent and when reading throws. For example, a
     * String stored under the key makes getInt throw ClassCastException, which yields the default
     * here.
     */
    public int getInt(Context context, String prefName, String key, int defaultValue) {
        try{
            return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getInt(key, defaultValue);
        }catch(Exception e){

        }
        return defaultValue;
    }

    public void putString(Context context, String prefName, String key, String value) {
        try{
            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            applyEditor(editor);
        }catch(Exception e){

        }
    }

    public String getString(Context context, String prefName, String key, String defaultValue) {
        try{
            return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, defaultValue);
        }catch(Exception e){

        }
        return defaultValue;
    }




    /**
     * On API 9 and above, apply() updates memory at once and persists asynchronously. Below that,
     * commit() writes synchronously on the calling thread.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

}
