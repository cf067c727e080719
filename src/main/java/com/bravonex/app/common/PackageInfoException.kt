/*
 * Sealed runtime exception with one singleton case, NoPackageInfo, carrying a fixed message.
 */
package com.bravonex.app.common

@Suppress("MemberVisibilityCanBePrivate")
sealed class PackageInfoException(message: String) :
    RuntimeException(message) {
    object NoPackageInfo : PackageInfoException("No Pkg Info")
}
