/*
 * Two-way alignment choice, either Start or End.
 */
package com.bravonex.app.watermark.mode

sealed class Alignment {
    object Start : Alignment()
    object End : Alignment()
}
