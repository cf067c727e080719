/*
 * Holds one sticker's placement as read or written through Gson, where each field maps to the JSON
 * key in its annotation and the key isFlip fills flip. Equality and hashing are hand-written over
 * every field, including the private identifier.
 */
package com.bravonex.baselib.grid

import com.google.gson.annotations.SerializedName

class IosSticker(
        @SerializedName("viewIndex") val viewIndex: Int,
        @SerializedName("center") val center: String,
        @SerializedName("scale") val scale: Float,
        @SerializedName("angle") val angle: Float,
        @SerializedName("alpha") val alpha: Float,
        @SerializedName("stickerPath") val stickerPath: String?,
        @SerializedName("isFlip") val flip: Int,
        @SerializedName("identifier") private val identifier: String) {

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            // Floats are compared with compareTo, a total order: NaN equals NaN, while 0.0 and
            // -0.0 differ.
            other is IosSticker &&
                    viewIndex == other.viewIndex &&
                    center == other.center &&
                    scale.compareTo(other.scale) == 0 &&
                    angle.compareTo(other.angle) == 0 &&
                    alpha.compareTo(other.alpha) == 0 &&
                    stickerPath == other.stickerPath &&
                    flip == other.flip &&
                    identifier == other.identifier
        }
    }

    override fun hashCode(): Int {
        var result = viewIndex
        result = result * 31 + center.hashCode()
        // floatToIntBits follows the same rules as compareTo, so stickers that are equal here also
        // hash alike.
        result = result * 31 + java.lang.Float.floatToIntBits(scale)
        result = result * 31 + java.lang.Float.floatToIntBits(angle)
        result = result * 31 + java.lang.Float.floatToIntBits(alpha)
        // A null stickerPath contributes 0.
        result = result * 31 + if (stickerPath != null) stickerPath.hashCode() else 0
        result = result * 31 + flip
        result = result * 31 + identifier.hashCode()
        return result
    }

    override fun toString(): String {
        // Labels the flip field isFlip, matching its JSON key.
        return "IOSSticker(viewIndex=$viewIndex, center=$center, scale=$scale, angle=$angle, alpha=$alpha, stickerPath=$stickerPath, isFlip=$flip, identifier=$identifier)"
    }
}
