/*
 * Single-method callback that receives a selected path as a String.
 */
package com.bravonex.app.release.gridtemplate.model

interface PathListener {
    fun onPathSelected(path: String)
}
