/*
 * Closed set of premium and billing events. Each subtype passes its own fixed integer code to the
 * private base field, and the dummy Int parameters supply the constructor property every data
 * class needs.
 */
package com.bravonex.app.iab

sealed class PremiumEvent(private val code: Int) {
    data class InitPremium(private val dummy: Int) : PremiumEvent(1)
    data class RefreshPremium(private val dummy: Int) : PremiumEvent(2)
    data class InitGoogle(private val dummy: Int) : PremiumEvent(3)
    data class UpdatePremium(private val premiumInfo: IabManager.PremiumPayInfo) : PremiumEvent(5)
    data class PremiumError(private val errorCode: Int, private val exception: Throwable?) : PremiumEvent(6)
    data class RefreshPremiumFinish(private val dummy: Int) : PremiumEvent(7)
}
