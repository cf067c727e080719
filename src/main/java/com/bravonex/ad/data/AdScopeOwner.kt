/*
 * Exposes the coroutine scope that the ad handles own.
 */
package com.bravonex.ad.data

import kotlinx.coroutines.CoroutineScope

interface AdScopeOwner {
    val scope: CoroutineScope
}
