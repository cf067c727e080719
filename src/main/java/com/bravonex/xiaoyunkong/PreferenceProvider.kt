/*
 * Hands every caller the same app-private SharedPreferences file, opened under one fixed name.
 */
package com.bravonex.xiaoyunkong

import android.content.Context
import android.content.SharedPreferences

object PreferenceProvider {
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("XIAO_YUN_KONG", Context.MODE_PRIVATE)
    }
}
