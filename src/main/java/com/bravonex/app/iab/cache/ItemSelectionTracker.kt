/*
 * Process-wide SkuDetails map keyed by string, shared through a single object.
 */
package com.bravonex.app.iab.cache

import com.bravonex.app.iab.model.SkuDetails

object ItemSelectionTracker {
    val skuDetailsMap = HashMap<String, SkuDetails>()
}
