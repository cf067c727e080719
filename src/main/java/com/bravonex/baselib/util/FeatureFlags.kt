package com.bravonex.baselib.util

/**
 * This flag is constant, so it always reports false regardless of configuration.
 */
class FeatureFlags {
    companion object {
        @JvmStatic
        val isEnabled: Boolean get() = false
    }
}
