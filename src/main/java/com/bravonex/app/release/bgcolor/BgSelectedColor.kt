/*
 * Holds the recently picked background colors that are stored as JSON.
 */
package com.bravonex.app.release.bgcolor

data class BgSelectedColor(val colorList: ArrayList<Int>)
