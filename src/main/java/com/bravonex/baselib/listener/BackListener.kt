/*
 * A single callback for components that react to a back action.
 */
package com.bravonex.baselib.listener

interface BackListener {
    fun onBack()
}
