/*
 * One shared object through which callers hand over a Context and log PremiumEvent values.
 */
package com.bravonex.app.iab

import android.content.Context

object PremiumEvents {
    fun initWithContext(context: Context) {
    }

    fun logEvent(event: PremiumEvent) {
    }
}
