/*
 * Store adapter for FontResourceInfo items, adding a replaceable font list to the shared base
 * adapter behaviour.
 */
package com.bravonex.app.store.ui.adapter

import android.content.Context
import com.bravonex.app.resources.font.FontResourceInfo

/**
Font store adapter
 */
class StoreFontDataAdapter(context: Context) : BaseStoreAdapter<FontResourceInfo>(context) {
    /**
     * Starts empty and is replaced as a whole list, not changed in place.
     */
    var fonts: List<FontResourceInfo> = ArrayList()
}
