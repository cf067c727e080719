/*
 * Gson model exposing the "Hardware_solution_blacklist" JSON array as a read-only list, or null
 * when the key is absent.
 */
package com.bravonex.baselib.util.blacklist

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HardwareBlacklist {
    @SerializedName("Hardware_solution_blacklist")
    @Expose
    private var blacklist: List<String>? = null

    val hardwareSolutionBlacklist: List<String>?
        get() = blacklist
}
