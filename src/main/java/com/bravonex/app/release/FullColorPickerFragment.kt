/*
 * A colour picker built from three seek bars that edit an HSV array, previewing each change and
 * applying it at once. applyColor sends the colour to the selected text or watermark item's
 * background in text mode, or to the current editor's background otherwise. Letting go of a bar
 * after any user change adds the colour to the recent colours. The subclass adds an OK button that
 * sends the final colour through a channel set by its creator.
 */
package com.bravonex.app.release

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import com.bravonex.app.R
import com.bravonex.app.release.bgcolor.addRecentColor
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.baselib.common.CommonBaseFragment
import kotlinx.coroutines.channels.Channel

/**
 * The colour panel's full picker: hue, saturation and brightness bars. Each change is applied to
 * the collage background (mode FragmentBgList.MODE_IMAGE) or to the selected text's background
 * (MODE_TEXT); a changed colour is kept among the recent colours the solid colour list shows.
 */
open class FullColorPickerFragment : CommonBaseFragment() {
    /**
     * Read on every change, so it must be set before the user moves a bar; the factory sets it at
     * creation.
     */
    var mode = FragmentBgList.MODE_IMAGE
    /**
     * Set by the first user move and not cleared here, so after that every bar release records the
     * current colour.
     */
    var colorChanged = false
    /**
     * Hue in degrees, saturation and brightness from 0 to 1; the start value is pure red at full
     * brightness.
     */
    protected val hsv = floatArrayOf(0f, 1f, 1f)
    protected var preview: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(inflater.context)
        root.orientation = LinearLayout.VERTICAL
        preview = View(inflater.context).also {
            it.setBackgroundColor(Color.HSVToColor(hsv))
            // The 48 passed to LayoutParams is in pixels.
            root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48))
        }
        // hue 0..360, saturation and brightness 0..100
        for ((index, max) in listOf(360, 100, 100).withIndex()) {
            val bar = SeekBar(inflater.context)
            bar.max = max
            // Bars start from the array: hue as degrees, the others times 100, so a saturation of
            // 0.75 sets the bar to 75.
            bar.progress = if (index == 0) hsv[0].toInt() else (hsv[index] * 100).toInt()
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress set in code is ignored, so only the user's drags apply a colour.
                    if (!fromUser) return
                    // A brightness bar at 40 gives hsv[2] = 0.4, while a hue bar at 200 gives 200
                    // degrees.
                    hsv[index] = if (index == 0) progress.toFloat() else progress / 100f
                    colorChanged = true
                    applyColor(Color.HSVToColor(hsv))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Recording on release rather than on every move adds one recent colour per
                    // drag.
                    if (colorChanged) addRecentColor(Color.HSVToColor(hsv))
                }
            })
            root.addView(bar)
        }
        return root
    }

    protected fun applyColor(color: Int) {
        preview?.setBackgroundColor(color)
        // Outside EditorActivity only the preview changes.
        val editor = activity as? EditorActivity ?: return
        if (mode == FragmentBgList.MODE_TEXT) {
            val item = editor.getPhotoView().getSelectedItem()
            // Text items and watermark items have separate background calls; another selected item
            // keeps its background, though the view is still redrawn.
            if (item is TextItem) item.setBackgroundColor(color)
            if (item is WaterMarkSocialItem) item.setBackgroundStyle(color)
            editor.getPhotoView().invalidate()
        } else {
            editor.currentEditor.applyBackgroundColor(color)
        }
    }
}

/** The full picker opened from the background list, with a button back to the colour list. */
class FullColorPickerWithActionFragment : FullColorPickerFragment() {
    /** Receives a value when the user is done; the background list then reopens its colour panel. */
    var colorChannel: Channel<Int>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The parent builds a LinearLayout root, so the OK button is appended below the bars.
        val root = super.onCreateView(inflater, container, savedInstanceState) as LinearLayout
        val done = Button(inflater.context)
        done.setText(R.string.ok)
        // trySend never suspends: with no channel nothing is sent, and a full or closed channel
        // drops the colour.
        done.setOnClickListener { colorChannel?.trySend(Color.HSVToColor(hsv)) }
        root.addView(done)
        return root
    }

    class Factory {
        /**
         * The mode is set before the fragment builds its view, so the first change already goes to
         * the right target.
         */
        fun create(mode: Int) = FullColorPickerWithActionFragment().also { it.mode = mode }
    }

    companion object {
        @JvmField
        val factory = Factory()
    }
}
