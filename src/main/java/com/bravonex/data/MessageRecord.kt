/*
 * Holds a message record whose msg, table and time are read from same-named JSON keys, each
 * nullable and defaulting to an empty string.
 */
package com.bravonex.data

import com.google.gson.annotations.SerializedName

open class MessageRecord(
    @SerializedName("msg")
    var msg: String? = "",
    @SerializedName("table")
    var table: String? = "",
    @SerializedName("time")
    var time: String? = ""
)
