/*
 * Property delegate that keeps a Boolean in a fragment's arguments Bundle, keyed by the delegated
 * property's name.
 */
package com.bravonex.baselib.support

import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

class BooleanFragmentArg(value: Boolean = false) : FragmentArgsBase() {
    private val mDefaultValue: Boolean = value

    operator fun getValue(fragment: Fragment?, property: KProperty<*>): Boolean {
        this.ensureArguments(fragment)
        // The fragment must be non-null or !! throws; a missing key yields the constructor
        // default.
        return fragment?.arguments!!.getBoolean(property.name, this.mDefaultValue)
    }

    operator fun setValue(fragment: Fragment?, property: KProperty<*>, `value`: Boolean) {
        this.ensureArguments(fragment)
        fragment?.arguments!!.putBoolean(property.name, `value`)
    }
}
