/*
 * Callback interface with a single method, called when a retouch operation is done.
 */
package com.bravonex.imagelib.retouch

interface RetouchDoneListener {
    fun onDone()
}
