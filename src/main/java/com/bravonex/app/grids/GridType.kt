/*
 * Grid shape kinds, each carrying a fixed int value.
 */
package com.bravonex.app.grids

enum class GridType(val value: Int) {
    BASIC_SHAPE(1),
    PACK_SHAPE(2),
    PACK_CUSTOM_SHAPE(3)
}
