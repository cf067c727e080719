/*
 * MediaItem subtype bound to the gif key of TenorMediaFormats.
 */
package com.bravonex.baselib.tenor.model.media;

public class GifMedia extends MediaItem {
}
