/*
 * A click listener that ignores clicks, so its view consumes taps.
 */
package com.bravonex.app.common.updater

import android.view.View

internal object NoOpClickListenerTwo : View.OnClickListener {
    override fun onClick(v: View?) {} // noop
}
