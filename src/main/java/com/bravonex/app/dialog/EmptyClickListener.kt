/*
 * Click listener that ignores taps, so a view consumes its clicks.
 */
package com.bravonex.app.dialog

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
