/*
 * Builds fixed catalogs of wallpaper, dot and border items from drawable resources and answers
 * lookups into them. Each catalog starts as a hash map keyed by a number, then an array reorders
 * the map's entries so that array position equals the item's itemId (for borders, the BgBorder's
 * itemId). Array lookups (getPatternItem, getBorderByIndex) therefore index by that id, while map
 * lookups (findPatternItem, getBorder) go by key, and the two can pick different items for the
 * same number. Out-of-range or unknown values fall back to a first item instead of failing.
 */
package com.bravonex.baselib.common

import com.bravonex.baselib.R
import com.bravonex.baselib.grid.dotPackageId
import com.bravonex.baselib.grid.dotGroup
import com.bravonex.baselib.grid.wallpaperGroup
import com.bravonex.baselib.grid.wallpaperPackageId

/**
 * Borders, Wallpapers, Dots and all of them in it.
 */
class PatternRegistry {

    /**
     * All catalogs are built once, when the companion is first initialized; the maps are private
     * and nothing here changes them.
     */
    companion object {

        // ------------------ Wallpapers ------------------
        private val _wallpaperList = hashMapOf(
            1 to LocalBgItem(
                wallpaperPackageId,
                0,
                R.drawable.bg_3_1_i,
                R.drawable.p3_1
            ),
            2 to LocalBgItem(
                wallpaperPackageId,
                1,
                R.drawable.bg_3_2_i,
                R.drawable.p3_2
            ),
            3 to LocalBgItem(
                wallpaperPackageId,
                4,
                R.drawable.bg_3_3_i,
                R.drawable.p3_3
            ),
            4 to LocalBgItem(
                wallpaperPackageId,
                5,
                R.drawable.bg_3_4_i,
                R.drawable.p3_4
            ),
            5 to LocalBgItem(
                wallpaperPackageId,
                2,
                R.drawable.bg_3_5_i,
                R.drawable.p3_5
            ),
            6 to LocalBgItem(
                wallpaperPackageId,
                10,
                R.drawable.bg_3_6_i,
                R.drawable.p3_6
            ),
            7 to LocalBgItem(
                wallpaperPackageId,
                6,
                R.drawable.bg_3_7_i,
                R.drawable.p3_7
            ),
            8 to LocalBgItem(
                wallpaperPackageId,
                3,
                R.drawable.bg_3_8_i,
                R.drawable.p3_8
            ),
            9 to LocalBgItem(
                wallpaperPackageId,
                8,
                R.drawable.bg_3_9_i,
                R.drawable.p3_9
            ),
            10 to LocalBgItem(
                wallpaperPackageId,
                7,
                R.drawable.bg_3_10_i,
                R.drawable.p3_10
            ),
            11 to LocalBgItem(
                wallpaperPackageId,
                9,
                R.drawable.bg_3_11_i,
                R.drawable.p3_11
            )
        )

        /**
         * Places the map entries in itemId order, so wallpaperList[i].itemId is i for i from 0 to
         * 10; for example position 2 takes key 5, whose itemId is 2. The elements are typed
         * nullable because map lookup returns nullable, though every key from 1 to 11 exists.
         */
        private val wallpaperList = arrayOf(
            _wallpaperList[1],
            _wallpaperList[2],
            _wallpaperList[5],
            _wallpaperList[8],
            _wallpaperList[3],
            _wallpaperList[4],
            _wallpaperList[7],
            _wallpaperList[10],
            _wallpaperList[9],
            _wallpaperList[11],
            _wallpaperList[6]
        )

        // ------------------ Dots ------------------
        private val _dotList = hashMapOf(
            1 to LocalBgItem(
                dotPackageId,
                1,
                R.drawable.bg_2_1_i,
                R.drawable.p2_1
            ),
            2 to LocalBgItem(
                dotPackageId,
                3,
                R.drawable.bg_2_2_i,
                R.drawable.p2_2
            ),
            3 to LocalBgItem(
                dotPackageId,
                8,
                R.drawable.bg_2_3_i,
                R.drawable.p2_3
            ),
            4 to LocalBgItem(
                dotPackageId,
                5,
                R.drawable.bg_2_4_i,
                R.drawable.p2_4
            ),
            5 to LocalBgItem(
                dotPackageId,
                9,
                R.drawable.bg_2_5_i,
                R.drawable.p2_5
            ),
            6 to LocalBgItem(
                dotPackageId,
                12,
                R.drawable.bg_2_6_i,
                R.drawable.p2_6
            ),
            7 to LocalBgItem(
                dotPackageId,
                0,
                R.drawable.bg_2_7_i,
                R.drawable.p2_7
            ),
            8 to LocalBgItem(
                dotPackageId,
                6,
                R.drawable.bg_2_8_i,
                R.drawable.p2_8
            ),
            9 to LocalBgItem(
                dotPackageId,
                4,
                R.drawable.bg_2_9_i,
                R.drawable.p2_9
            ),
            10 to LocalBgItem(
                dotPackageId,
                11,
                R.drawable.bg_2_10_i,
                R.drawable.p2_10
            ),
            11 to LocalBgItem(
                dotPackageId,
                2,
                R.drawable.bg_2_11_i,
                R.drawable.p2_11
            ),
            12 to LocalBgItem(
                dotPackageId,
                7,
                R.drawable.bg_2_12_i,
                R.drawable.p2_12
            ),
            13 to LocalBgItem(
                dotPackageId,
                10,
                R.drawable.bg_2_13_i,
                R.drawable.p2_13
            )
        )

        /**
         * Same reordering for dots: position i holds the item whose itemId is i, e.g. position 0
         * takes key 7 (itemId 0) and position 12 takes key 6 (itemId 12).
         */
        private val dotList = arrayOf(
            _dotList[7],
            _dotList[1],
            _dotList[11],
            _dotList[2],
            _dotList[9],
            _dotList[4],
            _dotList[8],
            _dotList[12],
            _dotList[3],
            _dotList[5],
            _dotList[13],
            _dotList[10],
            _dotList[6]
        )

        // ------------------ Borders ------------------
        private val _borderList = hashMapOf(
            0 to BgBorder(
                0,
                R.drawable.box_top,
                R.drawable.box_mid,
                R.drawable.box_base
            ),
            1 to BgBorder(
                1,
                R.drawable.round_top,
                R.drawable.round_mid,
                R.drawable.round_base
            ),
            2 to BgBorder(
                2,
                R.drawable.dot_top,
                R.drawable.dot_mid,
                R.drawable.dot_base
            ),
            8 to BgBorder(
                3,
                R.drawable.oldphoto1_top,
                R.drawable.oldphoto1_mid,
                R.drawable.oldphoto1_base
            ),
            7 to BgBorder(
                4,
                R.drawable.oldphoto2_top,
                R.drawable.oldphoto2_mid,
                R.drawable.oldphoto2_base
            ),
            9 to BgBorder(
                5,
                R.drawable.stamp2_top,
                R.drawable.stamp2_mid,
                R.drawable.stamp2_base
            ),
            3 to BgBorder(
                6,
                R.drawable.angle_top,
                R.drawable.angle_mid,
                R.drawable.angle_base
            ),
            4 to BgBorder(
                7,
                R.drawable.corner_top,
                R.drawable.corner_mid,
                R.drawable.corner_base
            ),
            5 to BgBorder(
                8,
                R.drawable.stamp_top,
                R.drawable.stamp_mid,
                R.drawable.stamp_base
            ),
            6 to BgBorder(
                9,
                R.drawable.lace_top,
                R.drawable.lace_mid,
                R.drawable.lace_base
            ),
            10 to BgBorder(
                10,
                R.drawable.style_k_top,
                R.drawable.style_k_mid,
                R.drawable.style_k_base
            ),
            11 to BgBorder(
                11,
                R.drawable.style_l_top,
                R.drawable.style_l_mid,
                R.drawable.style_l_base
            ),
            12 to BgBorder(
                12,
                R.drawable.style_m_top,
                R.drawable.style_m_mid,
                R.drawable.style_m_base
            ),
            13 to BgBorder(
                13,
                R.drawable.style_n_top,
                R.drawable.style_n_mid,
                R.drawable.style_n_base
            ),
            14 to BgBorder(
                14,
                R.drawable.style_o_top,
                R.drawable.style_o_mid,
                R.drawable.style_o_base
            ),
            15 to BgBorder(
                15,
                R.drawable.style_p_top,
                R.drawable.style_p_mid,
                R.drawable.style_p_base
            )
        )

        /**
         * Each palette entry has packageId -10, pattern 0, and the BgBorder stored under the map
         * key equal to the entry's itemId. The order makes array position match the BgBorder's own
         * itemId, not the key: position 3 holds the entry with itemId 8, and key 8 holds the
         * BgBorder with itemId 3. The name repeats the thumbnail resource's name.
         */
        private val borderList = arrayOf(
            LocalBgItem(
                -10,
                0,
                R.drawable.bg_border_1_i,
                0,
                _borderList[0],
                "bg_border_1_i"
            ),
            LocalBgItem(
                -10,
                1,
                R.drawable.bg_border_2_i,
                0,
                _borderList[1],
                "bg_border_2_i"
            ),
            LocalBgItem(
                -10,
                2,
                R.drawable.bg_border_3_i,
                0,
                _borderList[2],
                "bg_border_3_i"
            ),
            LocalBgItem(
                -10,
                8,
                R.drawable.bg_border_9_i,
                0,
                _borderList[8],
                "bg_border_9_i"
            ),
            LocalBgItem(
                -10,
                7,
                R.drawable.bg_border_8_i,
                0,
                _borderList[7],
                "bg_border_8_i"
            ),
            LocalBgItem(
                -10,
                9,
                R.drawable.bg_border_10_i,
                0,
                _borderList[9],
                "bg_border_10_i"
            ),
            LocalBgItem(
                -10,
                3,
                R.drawable.bg_border_4_i,
                0,
                _borderList[3],
                "bg_border_4_i"
            ),
            LocalBgItem(
                -10,
                4,
                R.drawable.bg_border_5_i,
                0,
                _borderList[4],
                "bg_border_5_i"
            ),
            LocalBgItem(
                -10,
                5,
                R.drawable.bg_border_6_i,
                0,
                _borderList[5],
                "bg_border_6_i"
            ),
            LocalBgItem(
                -10,
                6,
                R.drawable.bg_border_7_i,
                0,
                _borderList[6],
                "bg_border_7_i"
            ),
            LocalBgItem(
                -10,
                10,
                R.drawable.style_k,
                0,
                _borderList[10],
                "style_k"
            ),
            LocalBgItem(
                -10,
                11,
                R.drawable.style_l,
                0,
                _borderList[11],
                "style_l"
            ),
            LocalBgItem(
                -10,
                12,
                R.drawable.style_m,
                0,
                _borderList[12],
                "style_m"
            ),
            LocalBgItem(
                -10,
                13,
                R.drawable.style_n,
                0,
                _borderList[13],
                "style_n"
            ),
            LocalBgItem(
                -10,
                14,
                R.drawable.style_o,
                0,
                _borderList[14],
                "style_o"
            ),
            LocalBgItem(
                -10,
                15,
                R.drawable.style_p,
                0,
                _borderList[15],
                "style_p"
            )
        )

        /**
         * Groups the catalogs by slot: 0 borders, 1 a one-element string array instead of items, 2
         * wallpapers, 3 dots. The element type is Array<*>, so readers must check or cast each
         * element themselves.
         */
        val backgroundResources: Array<Array<*>> = arrayOf(
            borderList,
            arrayOf(""),
            wallpaperList,
            dotList
        )

        /**
         * Indexes the reordered arrays by itemId. An index below 0 or past the end falls back to
         * element 0, and any other group gets the first wallpaper. Example: (wallpaperGroup, 3)
         * returns the item with itemId 3 (map key 8), and (dotGroup, 20) returns the dot with
         * itemId 0. The !! holds because every array slot was filled from an existing key.
         */
        fun getPatternItem(groupId: Int, itemId: Int) = when {
            groupId == wallpaperGroup -> wallpaperList.getOrElse(itemId) { wallpaperList[0] }!!
            groupId == dotGroup -> dotList.getOrElse(itemId) { dotList[0] }!!
            else -> wallpaperList[0]!!
        }

        /**
         * Returns the backing array itself, so writing into it changes what the lookups here
         * return.
         */
        fun getWallpaperList(): Array<LocalBgItem?> = wallpaperList

        /**
         * The same shared dot array that getPatternItem indexes, typed Array<LocalBgItem?> by
         * inference.
         */
        fun getDotList() = dotList

        /**
         * Looks up by map key, which equals the itemId of the matching borderList entry but not
         * always the BgBorder's own itemId: getBorder(8) returns the border whose itemId is 3.
         * Unknown keys give null.
         */
        fun getBorder(border: Int): BgBorder? = _borderList[border]

        /**
         * Return the item in pattern list by group and id, group only support wallpaperGroup or
         * dotGroup, or else will return the first item in wallpaper list.
         *
         */
        fun findPatternItem(groupId: Int, itemId: Int): LocalBgItem = when {
            // Goes by map key, not array position: (wallpaperGroup, 3) returns the item with
            // itemId 4, where getPatternItem returns itemId 3. Keys run from 1 to 11, so 0 or any
            // unknown key falls back to the itemId 0 wallpaper.
            groupId == wallpaperGroup ->
                _wallpaperList.getOrElse(itemId, { wallpaperList[0]!! })
            // Dot keys run from 1 to 13; key 1 yields itemId 1 but key 2 yields itemId 3, and a
            // miss yields the itemId 0 dot.
            groupId == dotGroup ->
                _dotList.getOrElse(itemId, { dotList[0]!! })
            else -> wallpaperList[0]!!
        }

        /**
         * Return border by index of border palette list.
         *
         * @param index The index of border list, if out of bound, return the first item
         */
        fun getBorderByIndex(index: Int): BgBorder = borderList.getOrElse(index) { borderList[0] }!!.border!!

        /**
         * Exposes the palette array itself. Position i holds the BgBorder with itemId i, which
         * getBorderByIndex relies on, and an out-of-range index there gets the border at position
         * 0.
         */
        fun getBorderList(): Array<out LocalBgItem?> = borderList

    }

}
