/*
 * Pulls a BaseItem back into its parent by applying the offset it reports, but only when the item
 * is not on screen.
 */
@file:JvmName("ItemParentUtilsKt")
package com.bravonex.app.release

fun BaseItem.inParentCheck(containsScreen: kotlin.Boolean) {
    if (!containsScreen) {
        // 如果不在屏幕内，修正一下位置
        this.getInParentOffset()?.let {
            this.applyInParentOffset(it)
        }
    }
}

/**
 * Inverts the flag, so `outside` = true becomes `containsScreen` = false and the offset correction
 * runs.
 */
fun checkInParent(item: BaseItem, outside: kotlin.Boolean) = item.inParentCheck(!outside)
