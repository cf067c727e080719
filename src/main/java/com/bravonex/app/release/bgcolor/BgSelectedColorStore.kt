/*
 * Keeps the recently picked background colors as a BgSelectedColor serialized to JSON in an
 * AppPreferences string. Both functions parse that string with Gson and ignore parse errors.
 * addRecentColor then inserts one color and writes the JSON back. loadBgSelectedColor only returns
 * the parsed object.
 */
package com.bravonex.app.release.bgcolor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.support.runIfNullAndClear

fun addRecentColor(color: Int) {
    val type = object : TypeToken<BgSelectedColor>() {}.type
    var colorStore: BgSelectedColor? = null
    try {
        val gson = Gson()
        colorStore = gson.fromJson(
            AppPreferences.getInstance()
                .lastColorPickerColorListForBg, type
        )
    } catch (e: Exception) {
        // ignore parse exception
    }

    colorStore.runIfNullAndClear {
        colorStore = BgSelectedColor(arrayListOf())
    }

    // A color already in the list returns early, so it is neither moved nor saved again.
    if (colorStore?.colorList?.contains(color) == true) {
        return
    }

    colorStore?.colorList?.let {
        // With zero or three or more entries the color is appended at the end. With one or two it
        // goes to the front and the second slot takes the old first: [a] becomes [color, a], and
        // [a, b] also becomes [color, a], so b is dropped.
        if (it.size != 1 && it.size != 2) {
            it.add(color)
        } else {
            if (it.size == 1) {
                it.add(color)
            } 
            it[1] = it[0]
            it[0] = color
        }
    }

    // A failed save is ignored, and the list in preferences stays as it was.
    try {
        AppPreferences.getInstance().lastColorPickerColorListForBg =
            Gson().toJson(colorStore)
    } catch (e: Exception) {
        // ignore save exception
    }
}

fun loadBgSelectedColor(): BgSelectedColor {
    val type = object : TypeToken<BgSelectedColor>() {}.type
    var colorStore: BgSelectedColor? = null

    try {
        val gson = Gson()
        colorStore = gson.fromJson(
            AppPreferences.getInstance()
                .lastColorPickerColorListForBg, type
        )
    } catch (e: Exception) {
        // ignore parse exception
    }

    colorStore.runIfNullAndClear {
        colorStore = BgSelectedColor(arrayListOf())
    }

    return colorStore!!
}
