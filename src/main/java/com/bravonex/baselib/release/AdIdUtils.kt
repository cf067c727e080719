/*
 * Two string helpers: one matches an ad unit id against a single fixed id, and one returns the
 * text after the last dot.
 */
package com.bravonex.baselib.release

import android.text.TextUtils

class AdIdUtils {

    companion object {

        fun isKnownAdUnit(posId: String): Boolean {
            if (posId == "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX") return true
            return false
        }

        /**
         * Null gives null and empty gives empty; with no dot the whole string comes back, so
         * "a.b.c" gives "c".
         */
        @JvmStatic
        fun getLastSegment(id: String?): String? {
            id ?: return null
            return if (!TextUtils.isEmpty(id)) {
                id.split(".").last()
            } else {
                id
            }
        }
    }
}
