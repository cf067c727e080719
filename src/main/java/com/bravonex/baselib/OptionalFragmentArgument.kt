/*
 * Reads the fragment argument keyed by the property name, giving null when the arguments or the
 * entry are absent.
 */
package com.bravonex.baselib

import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalFragmentArgument<T> : ReadOnlyProperty<Fragment, T?> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T? = thisRef.arguments?.get(property.name) as? T
}
