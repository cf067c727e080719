package com.bravonex.baselib.grid

val groupTwo: Int get() = GridResources.indexTwo
val groupThree: Int get() = GridResources.indexThree
val natural: Int get() = GridResources.codeHundredOne
val glossy: Int get() = GridResources.codeHundredTwo
