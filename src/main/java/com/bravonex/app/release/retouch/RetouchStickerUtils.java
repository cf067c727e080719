/*
 * Declares an empty class with only the implicit default constructor.
 */
package com.bravonex.app.release.retouch;

public class RetouchStickerUtils {
}
