package com.bravonex.app.release

/**
 * Owner of the single-photo mode settings: PreferenceDelegate keys them by this class's name
 * (for example BaseItemUtils' first-run flag for the default background).
 */
object SingleModeSettings
