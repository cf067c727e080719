/*
 * A property delegate that stores a fragment value in the arguments Bundle under the property's
 * name. It creates the Bundle on the first write and throws on read when the arguments or the
 * entry are absent.
 */
package com.bravonex.baselib

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class FragmentArgumentDelegate<T : Any> : ReadWriteProperty<Fragment, T> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T = thisRef.arguments?.get(property.name) as? T
        ?: throw IllegalStateException("Property ${property.name} could not be read")
    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        val args = thisRef.arguments ?: Bundle().also { thisRef.arguments = it }

        putValue(args, property.name, value)
    }
}
