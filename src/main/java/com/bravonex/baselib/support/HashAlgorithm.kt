/*
 * Closed set of digest choices; algo is the name given to MessageDigest.getInstance.
 */
package com.bravonex.baselib.support

sealed class HashAlgorithm private constructor(val algo: String) {

    object Md5 : HashAlgorithm("MD5")
    object Sha256 : HashAlgorithm("SHA-256")

}
