/*
 * Shows an alpha slider with values from 0 to 255 that starts at initialAlpha. Every progress
 * change is offered to resultChannel, so a listener can preview the value live. Confirm and Close
 * both remove the fragment, but Close first sends initialAlpha back so the preview returns to
 * where it started. When the fragment is destroyed, a waiting continuation, if one was set,
 * receives the outcome code held in currentAlpha.
 */
package com.bravonex.app.release

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import com.bravonex.app.R
import com.bravonex.baselib.common.CommonBaseFragmentEx
import com.bravonex.baselib.support.IntFragmentArg
import com.bravonex.baselib.support.StringFragmentArg
import com.bravonex.baselib.view.IconFontTextView
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.Continuation

class FragmentGenericAlphaAdjust : CommonBaseFragmentEx() {

    var initialAlpha by IntFragmentArg()
    var sessionId by StringFragmentArg()
    private var hostActivity: FragmentActivity? = null
    var continuation: Continuation<Int>? = null
    /**
     * Channel() is a rendezvous channel, so trySend succeeds only while a receiver is suspended
     * waiting. Otherwise the value is dropped without blocking the UI thread.
     */
    var resultChannel: Channel<Int> = Channel()
    var currentAlpha = -1

    override fun onAttach(activity: Activity) {
        if (activity is FragmentActivity) {
            hostActivity = activity;
        }
        super.onAttach(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_generic_alpha_layout, container, false)
        // Consume clicks on the panel so they don't reach the views below
        root.setOnClickListener { }
        root.findViewById<IconFontTextView>(R.id.alphaConfirm).setOnClickListener {
            currentAlpha = RESULT_CONFIRM
            removeSelfFromParent()
        }
        root.findViewById<IconFontTextView>(R.id.alphaClose).setOnClickListener {
            resultChannel.trySend(initialAlpha)
            currentAlpha = RESULT_CANCEL
            removeSelfFromParent()
        }
        root.findViewById<SeekBar>(R.id.alphaSeekBar).progress = initialAlpha
        root.findViewById<SeekBar>(R.id.alphaSeekBar).keyProgressIncrement = 1
        root.findViewById<SeekBar>(R.id.alphaSeekBar).max = 255
        root.findViewById<SeekBar>(R.id.alphaSeekBar).tag = "alpha"
        root.findViewById<SeekBar>(R.id.alphaSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Fires for both user drags and programmatic changes, because fromUser is not
                // checked.
                resultChannel.trySend(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
        return root

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Despite its name, currentAlpha carries a result code here: RESULT_CONFIRM,
            // RESULT_CANCEL, or -1 when the fragment is destroyed before either button is pressed.
            // The chosen alpha itself only travels through resultChannel.
            continuation?.resumeWith(Result.success(currentAlpha))
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        val TAG = "FragmentGenericAlphaAdjust"
        /**
         * Both codes lie above 255, so a receiver cannot confuse them with an alpha value.
         */
        val RESULT_CONFIRM = 10000
        val RESULT_CANCEL = 10001

    }

}
