/*
 * Plain data holder pairing a file string with a key string; both constructor parameters are
 * optional.
 */
package com.bravonex.videolib.core

data class FileInfo(val file: String = "", val key: String = "")
