/*
 * Lets a movable item report its mapped anchor and scaled size, and move.
 */
package com.bravonex.app.release.callback

interface Transformable {
    fun getMappedAnchor(): FloatArray
    fun getScaledWidth(): Float
    fun getScaledHeight(): Float
    fun onMove(x: Float, y: Float)
}
