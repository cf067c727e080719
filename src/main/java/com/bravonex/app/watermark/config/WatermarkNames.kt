package com.bravonex.app.watermark.config

import com.bravonex.app.watermark.repo.WatermarkRepository

/**
 * Computed once on first read, so a later repository flag change is not reflected.
 */
val suffix: String by lazy {
    when {
        WatermarkRepository.instance.isAlphaEnabled() -> " | Bizny"
        WatermarkRepository.instance.isBetaEnabled() -> " | Vido"
        else -> " | PhotoGrid"
    }
}
/**
 * Leading newline puts the brand on its own line.
 */
val multilineName: String by lazy {
    when {
        WatermarkRepository.instance.isAlphaEnabled() -> "\nBizny"
        WatermarkRepository.instance.isBetaEnabled() -> "\nVido"
        else -> "\nPhotoGrid"
    }
}

val brandName: String by lazy {
    when {
        WatermarkRepository.instance.isAlphaEnabled() -> "Bizny"
        WatermarkRepository.instance.isBetaEnabled() -> "Vido"
        else -> "PhotoGrid"
    }
}
