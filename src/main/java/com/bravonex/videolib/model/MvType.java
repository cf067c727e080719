/*
 * Order matters here: MvTypeUtils treats the values between OFF and Count as transitions by their
 * ordinal.
 */
package com.bravonex.videolib.model;

/** Photo video styles: the transitions (up to Count), the library-backed themes and the templates. */
public enum MvType {
    OFF, SHUFFLE, POP, PUSH, FLOP, COVER, DISSOLVE, FLICK, Count, ONE_LOVE, CHRISTMAS, TEMPLATE
}
