/*
 * A holder class that cannot be instantiated, keeping editor defaults that several panels read.
 */
package com.bravonex.app.release;

/** Editor defaults shared by the panels. */
public final class EditorConstants {
    /** Top border share that the meme border panel opens with when the borders are not equal. */
    public static final float DEFAULT_UP_SPACE = 0.17F;

    private EditorConstants() {
    }
}
