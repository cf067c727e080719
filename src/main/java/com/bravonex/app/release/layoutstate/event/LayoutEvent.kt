/*
 * Defines the closed set of layout events: loading a local layout by id, loading a custom layout
 * from a MaterialLayoutInfo, and a package change. Each subclass writes its own value equality,
 * hashCode and toString over every constructor field, private ones included, so two separately
 * built events with the same values are equal and hash alike.
 */
package com.bravonex.app.release.layoutstate.event

import com.bravonex.app.release.model.MaterialLayoutInfo

sealed class LayoutEvent {
    class LoadLocalLayout(val layoutId: String,
                          val isCustomGridLayout: Boolean,
                          val imageSize: Int,
                          private val restore: Boolean): LayoutEvent() {
        override fun toString(): String {
            return "LoadLocalLayout(layoutId=$layoutId, isCustomGridLayout=$isCustomGridLayout, imageSize=$imageSize, restore=$restore)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is LoadLocalLayout) {
                return layoutId == other.layoutId &&
                        isCustomGridLayout == other.isCustomGridLayout &&
                        imageSize == other.imageSize &&
                        restore == other.restore
            }

            return false
        }

        /**
         * Uses a 31-multiplier fold with booleans as 1 or 0; for a layoutId hash h, custom true,
         * imageSize 2 and restore false, the result is ((h*31+1)*31+2)*31+0, and Int overflow
         * simply wraps.
         */
        override fun hashCode(): Int {
            var result = layoutId.hashCode()
            result = 31 * result + (if (isCustomGridLayout) 1 else 0)
            result = 31 * result + imageSize
            result = 31 * result + (if (restore) 1 else 0)

            return result
        }
    }

    class LoadCustomLayout(val materialInfo: MaterialLayoutInfo,
                           private val imageSize: Int,
                           private val restore: Boolean): LayoutEvent() {
        override fun toString(): String {
            return "LoadCustomLayout(materialInfo=$materialInfo, imageSize=$imageSize, restore=$restore)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is LoadCustomLayout) {
                // Equality here depends on how MaterialLayoutInfo defines equals; identical
                // imageSize and restore values alone are not enough.
                return materialInfo == other.materialInfo &&
                        imageSize == other.imageSize &&
                        restore == other.restore
            }

            return false
        }

        override fun hashCode(): Int {
            var result = materialInfo.hashCode()
            result = 31 * result + imageSize
            result = 31 * result + (if (restore) 1 else 0)

            return result
        }
    }

    /**
     * pkg is private, so outside code sees it only through toString, equals and hashCode.
     */
    class LayoutPackageChanged(private val pkg: String) : LayoutEvent() {
        override fun toString(): String {
            return "LayoutPackageChanged(pkg=$pkg)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is LayoutPackageChanged) {
                return pkg == other.pkg
            }

            return false
        }

        override fun hashCode(): Int {
            return pkg.hashCode()
        }
    }
}
