package com.bravonex.baselib.util

/**
 * This flag is constant, so it always reports false regardless of configuration.
 */
class FeatureFlags {
    companion object {
        @JvmStatic
        val isEnabled: Boolean get() = false

        /** Comma-separated layout ids the cloud config marks as stretch layouts; empty keeps the bundled list. */
        @JvmStatic
        fun getLayoutStretchList2(): String? =
            com.bravonex.baselib.proxy.CommonLibrary.getCloudConfigStringValue(null, "layout", "layout_stretch_list_2", "")
    }
}
