/*
 * Subclass of the native AdMob base loader that adds no behaviour; all loading and handle logic is
 * inherited.
 */
package com.bravonex.ad.loader

import android.content.Context
import com.bravonex.ad.data.AdmobNativeDataHandle

class SaveDialogNativeAdmobAdLoader(context: Context, placementId: String): NativeBaseAdmobAdLoader<AdmobNativeDataHandle> (context, placementId){


}
