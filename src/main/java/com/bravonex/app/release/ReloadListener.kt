/*
 * Callback for a request to load content again.
 */
package com.bravonex.app.release

interface ReloadListener {
    fun onReload()
}
