/*
 * Two-state setting, either Enabled or Disabled.
 */
package com.bravonex.app.watermark.mode

sealed class Mode {
    object Enabled : Mode()
    object Disabled : Mode()
}
