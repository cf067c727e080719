/*
 * Keeps lists of drawable ids for text style thumbnails. Each list is built once, on first read,
 * by a supplier object passed to lazy. getThumbIds hands out the full list, which starts with the
 * ten text2 ids in the order listed.
 */
package com.bravonex.app.release

import com.bravonex.app.R

/**
 * lazy in its default synchronized mode runs the supplier only once, even when several threads
 * read at the same time.
 */
private val allThumbIds by lazy(AllThumbsSupplier)
private val text2ThumbIds by lazy(Text2ThumbsSupplier)

private object AllThumbsSupplier : () -> ArrayList<Int> {
    override fun invoke(): ArrayList<Int> {
        return arrayListOf(
            R.drawable.style_text2_thumb_0,
            R.drawable.style_text2_thumb_1,
            R.drawable.style_text2_thumb_2,
            R.drawable.style_text2_thumb_3,
            R.drawable.style_text2_thumb_4,
            R.drawable.style_text2_thumb_5,
            R.drawable.style_text2_thumb_6,
            R.drawable.style_text2_thumb_7,
            R.drawable.style_text2_thumb_8,
            R.drawable.style_text2_thumb_9,
            R.drawable.style_text_thumb_10,
            R.drawable.style_text_thumb_11,
            R.drawable.style_text_thumb_02,
            R.drawable.style_text_thumb_01,
            R.drawable.style_text_thumb_03,
            R.drawable.style_text_thumb_07,
            R.drawable.style_text_thumb_00,
            R.drawable.style_text_thumb_04,
            R.drawable.style_text_thumb_05,
            R.drawable.style_text_thumb_08,
            R.drawable.style_text_thumb_06,
            R.drawable.style_text_thumb_09
        )
    }
}

private object Text2ThumbsSupplier : () -> ArrayList<Int> {
    override fun invoke(): ArrayList<Int> {
        return arrayListOf(
            R.drawable.style_text2_thumb_0,
            R.drawable.style_text2_thumb_1,
            R.drawable.style_text2_thumb_2,
            R.drawable.style_text2_thumb_3,
            R.drawable.style_text2_thumb_4,
            R.drawable.style_text2_thumb_5,
            R.drawable.style_text2_thumb_6,
            R.drawable.style_text2_thumb_7,
            R.drawable.style_text2_thumb_8,
            R.drawable.style_text2_thumb_9
        )
    }

}

/**
 * Returns the same list object every time, so a caller that changes it changes what every later
 * caller sees.
 */
fun getThumbIds(): ArrayList<Int> {
    return allThumbIds
}
