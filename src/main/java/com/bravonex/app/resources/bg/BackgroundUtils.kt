/*
 * Resolves a package name to its folder by delegating to BackgroundPaths.
 */
package com.bravonex.app.resources.bg

object BackgroundUtils {
    fun getBackgroundPath(packageName: String?): String = BackgroundPaths.getPackageDir(packageName)
}
