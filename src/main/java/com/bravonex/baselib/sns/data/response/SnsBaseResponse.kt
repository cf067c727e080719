/*
 * Base of the app server's response models, which add their own data field.
 */
package com.bravonex.baselib.sns.data.response

import com.google.gson.annotations.SerializedName

/** The envelope of the app server's answers: code 0 means success, msg says why not. */
open class SnsBaseResponse {
    @SerializedName("code")
    var code: Int? = null

    @SerializedName("msg")
    var msg: String? = null

    /**
     * A missing code leaves null, which counts as failure.
     */
    val isSuccess: Boolean
        get() = code == 0
}
