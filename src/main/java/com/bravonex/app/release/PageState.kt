/*
 * The three fixed states of a page's loading cycle: idle, loading, done.
 */
package com.bravonex.app.release

sealed class PageState {
    object Idle:PageState()
    object Loading:PageState()

    object Done:PageState()
}
