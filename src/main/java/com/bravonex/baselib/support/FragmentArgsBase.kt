/*
 * Attaches an empty arguments Bundle to a fragment that has none; a null fragment is ignored.
 */
package com.bravonex.baselib.support

import android.os.Bundle
import androidx.fragment.app.Fragment

open class FragmentArgsBase {
    fun ensureArguments(fragment: Fragment?) {
        if (fragment?.arguments == null) {
            fragment?.arguments = Bundle()
        }
    }
}
