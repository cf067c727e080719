/*
 * Numbers the anchor layouts 0 to 7 and gives them out only through static functions.
 */
package com.bravonex.app.release.gridtemplate.config

/** Anchor layouts of an icon-plus-text item: where the icon sits against the text. */
class RenderSettings {
    object TextDefaults {
        private const val STACK_CENTER = 0
        private const val ROW_LEFT = 1
        private const val ROW_RIGHT = 2
        private const val COLUMN_CENTER = 3
        private const val COLUMN_IMAGE = 4
        private const val ROW_PLAIN = 5
        private const val COLUMN_TEXT_LEFT = 6
        private const val COLUMN_TEXT_RIGHT = 7

        @JvmStatic fun stackCenter() = STACK_CENTER
        @JvmStatic fun rowLeft() = ROW_LEFT
        @JvmStatic fun rowRight() = ROW_RIGHT
        @JvmStatic fun columnCenter() = COLUMN_CENTER
        @JvmStatic fun columnImage() = COLUMN_IMAGE
        @JvmStatic fun rowPlain() = ROW_PLAIN
        @JvmStatic fun columnTextLeft() = COLUMN_TEXT_LEFT
        @JvmStatic fun columnTextRight() = COLUMN_TEXT_RIGHT
        @JvmStatic fun defaultWidth() = STACK_CENTER
    }
}
