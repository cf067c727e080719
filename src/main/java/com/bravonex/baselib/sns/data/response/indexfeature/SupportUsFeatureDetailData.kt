package com.bravonex.baselib.sns.data.response.indexfeature

/** An entry of the home page's support-us block. */
open class SupportUsFeatureDetailData : BannerFeatureDetailData()
