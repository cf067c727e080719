package com.bravonex.ad.manager

/**
 * One ad source of a placement: which network and format, and its placement id there.
 */
data class AdData(val type: AdManager.AdType, val placementId: String)
