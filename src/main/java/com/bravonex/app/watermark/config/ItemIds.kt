/*
 * Fixed item ids derived from 2000: special is 2001, and premium, new and locked are 2100, 2101
 * and 2102.
 */
package com.bravonex.app.watermark.config

object ItemIds {
    val defaultId: Int
        get() = 2000

    val legacyDefaultId: Int
        get() = 2000

    val specialId: Int
        get() = legacyDefaultId + 1

    val premiumId: Int
        get() = legacyDefaultId + 100

    val newId: Int
        get() = legacyDefaultId + 101

    val lockedId: Int
        get() = legacyDefaultId + 102
}
