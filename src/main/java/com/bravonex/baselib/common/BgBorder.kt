/*
 * Describes a border style as an item id plus three resource values for its top, middle and bottom
 * pieces, and compares borders by value across all four fields.
 */
package com.bravonex.baselib.common

data class BgBorder(val itemId: Int, val topResAlias: Int, val middleResAlias: Int, val bottomResAlias: Int) {
    override fun equals(other: Any?): Boolean {
        return this === other || other is BgBorder &&
                itemId == other.itemId && topResAlias == other.topResAlias && middleResAlias == other.middleResAlias && bottomResAlias == other.bottomResAlias
    }

    /**
     * Folds the four fields with multiplier 31 in declaration order, so two borders that equals()
     * treats as equal always get the same hash.
     */
    override fun hashCode(): Int {
        var result = itemId
        result = 31 * result + topResAlias
        result = 31 * result + middleResAlias
        result = 31 * result + bottomResAlias
        return result
    }

    override fun toString(): String {
        return "BgBorder(itemId=$itemId, top=$topResAlias, middle=$middleResAlias, bottom=$bottomResAlias)"
    }
}
