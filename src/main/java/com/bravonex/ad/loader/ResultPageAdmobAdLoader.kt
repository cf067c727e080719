package com.bravonex.ad.loader

import android.content.Context
import com.bravonex.ad.data.AdmobNativeDataHandle

/**
 * 结果页
 */
class ResultPageAdmobAdLoader constructor(context: Context, placementId: String) :
    NativeBaseAdmobAdLoader<AdmobNativeDataHandle>(context, placementId)
