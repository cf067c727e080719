/*
 * Maps integer ratio types to AspectRatio entries, each holding the type, a drawable and a width
 * and height pair. Lookups for unknown types return the type-2 entry. The table is built once, on
 * first use of the object.
 */
package com.bravonex.app.release.ratio

import com.bravonex.app.R
import com.bravonex.app.release.AspectRatio

object RatioTable {


    /**
     * Each key equals the first argument of its entry. Types 1, 2 and 20 carry -1 for both sides,
     * while the rest hold real proportions. For example, type 9 is 820 by 312, about 2.63 wide to
     * 1 high.
     */
    private val ratioMap: HashMap<Int, AspectRatio> = hashMapOf(
        2 to AspectRatio(2, R.drawable.img_ratio_original, -1f, -1f),
        1 to AspectRatio(1, R.drawable.img_ratio_original, -1f, -1f),
        3 to AspectRatio(3, R.drawable.icon_1to1, 1f, 1f),
        4 to AspectRatio(4, R.drawable.icon_4to5, 4f, 5f),
        5 to AspectRatio(5, R.drawable.icon_9to16, 9f, 16f),
        7 to AspectRatio(7, R.drawable.icon_16to9, 16f, 9f),
        6 to AspectRatio(6, R.drawable.icon_3to4, 3f, 4f),
        8 to AspectRatio(8, R.drawable.icon_4to3, 4f, 3f),
        9 to AspectRatio(9, R.drawable.img_ratio_facebook_cover, 820f, 312f),
        10 to AspectRatio(10, R.drawable.icon_191to1, 1.91f, 1f),
        11 to AspectRatio(11, R.drawable.icon_5to7, 5f, 7f),
        12 to AspectRatio(12, R.drawable.icon_7to5, 7f, 5f),
        13 to AspectRatio(13, R.drawable.icon_5to4, 5f, 4f),
        14 to AspectRatio(14, R.drawable.icon_3to5, 3f, 5f),
        15 to AspectRatio(15, R.drawable.icon_5to3, 5f, 3f),
        16 to AspectRatio(16, R.drawable.icon_2to3, 2f, 3f),
        17 to AspectRatio(17, R.drawable.icon_3to2, 3f, 2f),
        18 to AspectRatio(18, R.drawable.img_ratio_twitter_cover, 3f, 1f),
        19 to AspectRatio(19, R.drawable.icon_1to191, 1f, 1.91f),
        20 to AspectRatio(20, R.drawable.customratio, -1f, -1f)
    )

    // Unknown types fall back to the original ratio (type 2)
    @JvmStatic
    fun getRatioInfo(type: Int): AspectRatio {
        // The !! assumes key 2 stays in the table; removing it makes every unknown lookup throw.
        return ratioMap[type] ?: ratioMap[2]!!
    }

}
