package com.bravonex.baselib.grid

val groupTwo: Int get() = GridResources.indexTwo
val groupThree: Int get() = GridResources.indexThree
val wallpaperPackageId: Int get() = GridResources.codeHundredOne
val dotPackageId: Int get() = GridResources.codeHundredTwo
