package com.bravonex.app.watermark.ui

import android.view.View

/**
 * 无操作的 OnClickListener 单例
 */
internal object NoOpClickListener : View.OnClickListener {
    /**
     * Used where a listener must be set but a click should have no effect.
     */
    override fun onClick(it: View) {
        // 无操作
    }
}
