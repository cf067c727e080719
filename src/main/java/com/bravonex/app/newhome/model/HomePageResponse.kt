/*
 * Top-level feed response; data is null when the body has no data key.
 */
package com.bravonex.app.newhome.model

import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.sns.data.response.SnsBaseResponse

data class HomePageResponse(
        @SerializedName("data")
        val data: HomePageBase?= null
) : SnsBaseResponse()
