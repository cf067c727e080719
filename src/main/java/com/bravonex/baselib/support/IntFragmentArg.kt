/*
 * Property delegate that keeps an Int in a fragment's arguments under the property's name,
 * defaulting to the constructor value.
 */
package com.bravonex.baselib.support

import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

class IntFragmentArg(value: Int = 0) : FragmentArgsBase() {
    private val mDefaultValue: Int = value

    operator fun getValue(fragment: Fragment?, property: KProperty<*>): Int {
        this.ensureArguments(fragment)
        // Returns the default when the key is absent; a null fragment makes !! throw.
        return fragment?.arguments!!.getInt(property.name, this.mDefaultValue)
    }

    operator fun setValue(fragment: Fragment?, property: KProperty<*>, `value`: Int) {
        this.ensureArguments(fragment)
        fragment?.arguments!!.putInt(property.name, `value`)
    }
}
