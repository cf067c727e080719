/*
 * Pairs a nullable value with an Int source tag, and toString prints it as Gson JSON.
 */
package com.bravonex.baselib.sns.data.response

import com.google.gson.Gson

data class ResponseWithDataSource<T>(
    var value: T? = null,
    val dataSource: Int) {

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
