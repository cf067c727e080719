/*
 * Group and package ids, read from GridResources on each access rather than stored.
 */
package com.bravonex.baselib.grid

val wallpaperGroup: Int get() = GridResources.indexTwo
val dotGroup: Int get() = GridResources.indexThree
val wallpaperPackageId: Int get() = GridResources.codeHundredOne
val dotPackageId: Int get() = GridResources.codeHundredTwo
