package com.bravonex.baselib.sns.data.response.indexfeature

/** An entry of the home page's hot-features block. */
open class HotFeatureDetailData : BannerFeatureDetailData()
