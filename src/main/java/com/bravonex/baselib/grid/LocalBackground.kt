/*
 * Models four kinds of local background: a solid color, a wallpaper or a dot picked by child
 * index, and a custom image given by path. Each variant passes a type code and a resource id from
 * GridResources to the sealed parent, and the color and custom image variants pass -1 as the code.
 * Equality uses only the variant's own field and its class, never typeCode or resId.
 */
package com.bravonex.baselib.grid

sealed class LocalBackground(private val typeCode: Int, val resId: Int) {
    class ColorBackground(val color: Int) : LocalBackground(-1, GridResources.indexOne) {

        override fun equals(other: Any?): Boolean {
            return this === other || other is ColorBackground && color == other.color
        }

        override fun hashCode(): Int {
            return color
        }

        override fun toString(): String {
            return "LOCALBG_COLOR(color=$color)"
        }
    }


    class WallpaperBackground(val childIndex: Int) : LocalBackground(GridResources.codeHundredOne, GridResources.indexTwo) {
        override fun equals(other: Any?): Boolean {
            return this === other || other is WallpaperBackground && childIndex == other.childIndex
        }

        override fun hashCode(): Int {
            // WallpaperBackground(3) and DotBackground(3) share hash 3 but are never equal, since
            // equals checks the subclass.
            return childIndex
        }

        override fun toString(): String {
            return "LOCALBG_WALLPAPER(childIndex=$childIndex)"
        }
    }

    class DotBackground(val childIndex: Int) : LocalBackground(GridResources.codeHundredTwo, GridResources.indexThree) {
        override fun equals(other: Any?): Boolean {
            return this === other || other is DotBackground && childIndex == other.childIndex
        }

        override fun hashCode(): Int {
            return childIndex
        }

        override fun toString(): String {
            return "LOCALBG_DOT(childIndex=$childIndex)"
        }
    }

    class CustomImageBackground(val path: String): LocalBackground(-1, GridResources.indexFour) {
        override fun equals(other: Any?): Boolean {
            return this === other || other is CustomImageBackground && path == other.path
        }

        override fun hashCode(): Int {
            // Hashes the same as the path string, which keeps it consistent with equals on path.
            return path.hashCode()
        }

        override fun toString(): String {
            return "LOCALBG_CUSTOM_IMAGE(path=$path)"
        }
    }

}
