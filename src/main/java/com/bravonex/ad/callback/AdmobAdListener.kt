/*
 * Base AdMob listener that carries a callback and the handle its events concern.
 */
package com.bravonex.ad.callback

import com.google.android.gms.ads.AdListener
import com.bravonex.ad.data.AdScopeOwner

open class AdmobAdListener<T: AdScopeOwner>(val callback: BaseAdCallback<T>) : AdListener() {

    var handle: T? = null
}
