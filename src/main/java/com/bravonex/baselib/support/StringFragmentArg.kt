/*
 * Property delegate that keeps a String in a fragment's arguments under the property's name,
 * defaulting to the constructor value.
 */
package com.bravonex.baselib.support

import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

class StringFragmentArg(def: String = "") : FragmentArgsBase() {
    private val mDefaultValue: String = def

    operator fun getValue(fragment: Fragment?, property: KProperty<*>): String {
        this.ensureArguments(fragment)
        // getString returns the default when the key is absent or maps to null.
        return fragment?.arguments!!.getString(property.name, this.mDefaultValue)
    }

    operator fun setValue(fragment: Fragment?, property: KProperty<*>, `value`: String) {
        this.ensureArguments(fragment)
        fragment?.arguments!!.putString(property.name, `value`)
    }
}
