/*
 * Caches one background list across configuration changes. drop clears it and bumps a counter, so
 * a fetch that compares counts can tell the list was cleared.
 */
package com.bravonex.app.release.viewmodel

import androidx.lifecycle.ViewModel
import com.bravonex.app.resources.bg.BackgroundResourcesList

/** Keeps the background list fetched for the editor's background panel; null means fetch again. */
class BgResourceViewModel : ViewModel() {
    var background: BackgroundResourcesList? = null

    /** How often the list was dropped (openStore): a fetch begun before a drop neither keeps nor shows its older list. */
    var drops = 0
        private set

    fun drop() {
        background = null
        drops++
    }
}
