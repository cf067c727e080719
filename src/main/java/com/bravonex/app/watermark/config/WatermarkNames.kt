/*
 * Picks one of three brand strings from the repository flags and offers it in three forms: as a
 * suffix, with a leading newline, and bare.
 */
package com.bravonex.app.watermark.config

import com.bravonex.app.watermark.repo.WatermarkRepository

object WatermarkNames {
    /**
     * Computed once on first access, so later flag changes do not update it; the alpha check runs
     * first and wins when both flags are on.
     */
    val suffix: String by lazy {
        when {
            WatermarkRepository.isAlphaEnabled() -> " | Bizny"
            WatermarkRepository.isBetaEnabled() -> " | Vido"
            else -> " | PhotoGrid"
        }
    }
    val multilineName: String by lazy {
        when {
            WatermarkRepository.isAlphaEnabled() -> "\nBizny"
            WatermarkRepository.isBetaEnabled() -> "\nVido"
            else -> "\nPhotoGrid"
        }
    }

    val brandName: String by lazy {
        when {
            WatermarkRepository.isAlphaEnabled() -> "Bizny"
            WatermarkRepository.isBetaEnabled() -> "Vido"
            else -> "PhotoGrid"
        }
    }
}
