/*
 * Post-list native loader that withholds ads while AdConfig.isSocialAdEnabled() is false:
 * drawHandle and peekHandle both return null then, and otherwise defer to the base loader.
 */
package com.bravonex.ad.loader

import android.content.Context
import com.bravonex.ad.config.AdConfig
import com.bravonex.ad.data.AdmobNativeDataHandle

class PostListAdmobAdLoader(context: Context, placementId: String) :
    NativeBaseAdmobAdLoader<AdmobNativeDataHandle>(context, placementId) {

    override fun drawHandle(): AdmobNativeDataHandle? {
        if (!AdConfig.isSocialAdEnabled()) return null
        return super.drawHandle()
    }

    override fun peekHandle(): AdmobNativeDataHandle? {
        return if (!AdConfig.isSocialAdEnabled()) null else super.peekHandle()
    }
}
