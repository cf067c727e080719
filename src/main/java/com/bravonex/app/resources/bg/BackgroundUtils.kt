package com.bravonex.app.resources.bg

object BackgroundUtils {
    fun getBackgroundPath(packageName: String?): String = BackgroundPaths.ROOT_DIR + packageName + ".zip"
}
