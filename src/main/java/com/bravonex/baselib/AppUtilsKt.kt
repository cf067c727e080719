/*
 * Shared helpers for converting dp to pixels, running callbacks depending on null, launching
 * activities without throwing, writing typed values into a Bundle and slicing byte arrays.
 */
package com.bravonex.baselib

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Uses the system display density and truncates: at density 2.625, 10 dp gives 26.25, which
 * becomes 26.
 */
fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Both run helpers return the receiver unchanged, so calls can be chained.
 */
fun <T> T?.runIfNull(block: () -> Unit): T? = if (this == null) {
    block()
    null
} else {
    this
}

fun <T> T?.runIfNotNull(block: () -> Unit): T? = if (this == null) {
    null
} else {
    block()
    this
}

/**
 * The block runs only for false; true and null are both skipped.
 */
fun Boolean?.runIfFalse(block: (Boolean) -> Unit) {
    if (this == false) {
        block(this)
    }
}

fun startActivitySafely(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent)
    true
} catch (e: Exception) {
    false
}

/**
 * Branch order matters: String is matched before CharSequence, and Parcelable before Serializable.
 * A null value or an unlisted type such as Double throws.
 */
fun <T : Any?> putValue(bundle: Bundle, key: String, o: T?) {
    when (o) {
        is Boolean -> bundle.putBoolean(key, o)
        is String -> bundle.putString(key, o)
        is Int -> bundle.putInt(key, o)
        is Short -> bundle.putShort(key, o)
        is Long -> bundle.putLong(key, o)
        is Byte -> bundle.putByte(key, o)
        is ByteArray -> bundle.putByteArray(key, o)
        is Char -> bundle.putChar(key, o)
        is CharArray -> bundle.putCharArray(key, o)
        is CharSequence -> bundle.putCharSequence(key, o)
        is Float -> bundle.putFloat(key, o)
        is Bundle -> bundle.putBundle(key, o)
        is Parcelable -> bundle.putParcelable(key, o)
        is Serializable -> bundle.putSerializable(key, o)
        else -> throw IllegalStateException("Type of property $key is not supported")
    }
}

fun isNull(o: Any?) = o == null
fun isNotNull(o: Any?) = o != null
@JvmName("isNullExt")
fun Any?.isNull(): Boolean = this == null
@get:JvmName("isNullProp")
val Any?.isNull: Boolean get() = this == null
@JvmName("dpToPxExt")
fun Int.dpToPx(): Int = dpToPx(this)

fun ByteArray.copyRange(start: Int, end: Int): ByteArray {
    // The end index is inclusive and clamped to the last element: for a 5-byte array, start 1 and
    // end 10 give indices 1..4. When the clamped end is not past start, the receiver itself is
    // returned.
    val endCheck = Math.max(0, Math.min(size - 1, end))
    return if (endCheck <= start) {
        this
    } else {
        this.sliceArray(IntRange(start, endCheck))
    }
}
