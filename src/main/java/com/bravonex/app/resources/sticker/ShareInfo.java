/*
 * Declares a type with no fields or methods, so its instances carry nothing.
 */
package com.bravonex.app.resources.sticker;

public class ShareInfo {
}
