package com.bravonex.app.share

import androidx.annotation.DrawableRes

/** One app the share card can be sent to: its package, the label shown and its icon. */
data class ShareTarget(val packageName: String, val label: String, @DrawableRes val iconRes: Int)
