/*
 * Chooses between two texture names by the picture's shorter side; a 480 x 1200 picture has a
 * short side of 480, so it gets smallName.
 */
package com.valtavik.sketchfilter;

import android.graphics.Bitmap;

/** Picks the paper texture file that suits the picture: the small one for pictures up to 480 px on the short side. */
public class TextureResolver {
    public static final int SMALL_MAX = 480;

    public static String resolvePath(Bitmap picture, String smallName, String largeName) {
        return Math.min(picture.getWidth(), picture.getHeight()) <= SMALL_MAX ? smallName : largeName;
    }
}
