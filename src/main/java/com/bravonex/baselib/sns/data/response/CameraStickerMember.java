/*
 * Holds only the int identifier that CameraStickerGroup compares to find its newest sticker.
 */
package com.bravonex.baselib.sns.data.response;

/** One sticker of a camera sticker group, named by its identifier. */
public class CameraStickerMember {
    public int identifier;
}
