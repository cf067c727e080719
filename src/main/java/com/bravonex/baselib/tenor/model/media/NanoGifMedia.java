/*
 * MediaItem subtype bound to the nanogif key of TenorMediaFormats.
 */
package com.bravonex.baselib.tenor.model.media;

public class NanoGifMedia extends MediaItem {
}
