/*
 * Maps a layout package name to its position in the given list, or -1 when it is absent.
 */
package com.bravonex.app.grids

class GridManager(private val layoutPackages: List<String>) {
    fun getLayoutIndex(layoutPackage: String?): Int = layoutPackages.indexOf(layoutPackage)
}
