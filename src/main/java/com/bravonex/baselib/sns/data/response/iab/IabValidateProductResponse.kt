/*
 * Extends the common code and msg envelope with a data object.
 */
package com.bravonex.baselib.sns.data.response.iab

import com.bravonex.baselib.sns.data.response.SnsBaseResponse
import com.google.gson.annotations.SerializedName

/** The server's check of a purchased product; data.url is where the bought material downloads from. */
class IabValidateProductResponse : SnsBaseResponse() {
    @SerializedName("data")
    var data: Data = Data()

    class Data {
        @SerializedName("url")
        var url: String? = null
    }
}
