package com.bravonex.baselib.sns.data.response.indexfeature

/** A banner entry that promotes a feature; its clicks are not reported as banner clicks. */
open class PromotedFeatureDetailData : BannerFeatureDetailData()
