/*
 * Lets the user pick a playback speed for video editing. A seekbar running from -10 to 10 is
 * mapped piecewise onto speeds from 0.5 through 1 to 2, with progress 0 meaning normal speed. Each
 * finished drag rounds the speed to one decimal, reports it to the host at once and blocks the
 * title bar buttons for 750 ms. Confirm reports the speed again and then finishes, while Cancel
 * only finishes. When the value passed to newInstance lies in [1.8, 2.2), speeds above 1.5 are
 * refused and pulled back to 1.5.
 */
package com.bravonex.app.videoedit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.bravonex.app.R
import com.bravonex.app.databinding.AbstractSpeedControlBinding
import java.math.BigDecimal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FragmentVideoEditSpeed : FragmentVideoEditBase() {

    private var binding: AbstractSpeedControlBinding? = null
    private var approximatedMaxSpeed: Float = 100f
    private var speed: Float = 0f
    private var listener: SpeedListener? = null
    /**
     * Set in onCreateView when the max speed lies in the limiting band; the drag-done handler then
     * caps speeds at 1.5.
     */
    private var limited: Boolean = false
    /**
     * True from the end of a drag until 750 ms later; while it is true, both title bar buttons
     * ignore clicks.
     */
    private var seeking: Boolean = false

    companion object {
        /**
         * progressToSpeed and speedToProgress both read these ends, so changing one moves every
         * seekbar position except 0.
         */
        private var minSpeed: Float = 0.5f
        private var maxSpeed = 2f

        private const val key_approximated_max_speed: String = "key_approximated_max_speed"

        fun newInstance(approximatedMaxSpeed: Float): FragmentVideoEditSpeed {
            return FragmentVideoEditSpeed().apply {
                arguments = Bundle().apply {
                    putFloat(key_approximated_max_speed, approximatedMaxSpeed)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host implementing SpeedListener gets callbacks; otherwise every listener call is
        // skipped.
        if (context is SpeedListener) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate<AbstractSpeedControlBinding>(
            inflater, R.layout.video_edit_speed_fragment, container, false
        )
            .apply {
                titleBar.titleText.setText(R.string.speed)

                // The starting speed is read from videoInfo.speed and falls back to 1 (normal
                // speed, position 0) when the activity or its info is absent.
                speed = (activity as? VideoEditActivity)?.videoInfo?.speed ?: 1f

                titleBar.cancelContainer.setOnClickListener {
                    if (!seeking) listener?.onEditFinished()
                }
                titleBar.confirmContainer.setOnClickListener {
                    if (!seeking) {
                        listener?.let {
                            it.onSpeedChanged(speed)
                            it.onEditFinished()
                        }
                    }
                }

                val seekbar = seekbar
                seekbar.setRange(-10.0, 10.0)
                seekbar.setEdgeLabels(0.5f, 2f)

                approximatedMaxSpeed =
                    arguments?.getFloat(key_approximated_max_speed, 100f) ?: 100f

                // The default of 100 lies outside this band, so the full range up to 2 stays
                // allowed; an argument of 2.0 enters the band.
                if (approximatedMaxSpeed >= 1.8f && approximatedMaxSpeed < 2.2f) {
                    // Progress 5 is where speed 1.5 sits: (1.5 - 1) / (2 - 1) * 10 = 5.
                    seekbar.setThumbValues(null, 5.0f)
                    seekbar.setThumbLabels(null, 1.5f)
                    limited = true
                }

                val value = speedToProgress(speed)
                seekbar.setProgress(value)
                speedText.text = "$speed"

                // While dragging, only the label follows the thumb; the speed field and the
                // listener change when the drag ends.
                seekbar.setOnSeekBarChangeListener { _, i ->
                    val s = progressToSpeed(i)
                    speedText.text = "$s"
                }

                seekbar.setOnSeekBarChangeDoneListener { _, i ->
                    seeking = true
                    var s = progressToSpeed(i)
                    // For example, with the limit on, a release at progress 8 gives 1.8, so the
                    // toast shows, the thumb jumps back to 5 and 1.5 is used.
                    if (limited && s > 1.5) {
                        Toast.makeText(
                            activity,
                            R.string.not_support_2times_speed,
                            Toast.LENGTH_LONG
                        ).show()
                        seekbar.setProgress(speedToProgress(1.5f))
                        s = 1.5
                    }
                    speedText.text = "$s"
                    speed = s.toFloat()
                    listener?.onSpeedChanged(speed)

                    // keep the title bar buttons blocked for a moment after seeking ends
                    seekbar.launch {
                        delay(750)
                        seeking = false
                    }
                }

            }
        return binding!!.root
    }

    /**
     * Positive progress scales linearly toward maxSpeed and negative progress toward minSpeed,
     * then the result is rounded half-up to one decimal: progress 5 gives 1.5, and progress -5
     * gives 0.75, shown as 0.8.
     */
    private fun progressToSpeed(progress: Double): Double {
        return BigDecimal(
            if (progress > 0) {
                1f + progress / 10f * (maxSpeed - 1f)
            } else if (progress < 0) {
                1f + progress / -10f * (minSpeed - 1f)
            } else {
                1.0
            }
        ).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    /**
     * Works as the inverse of progressToSpeed without rounding: 0.75 gives (-0.25) / (-0.5) * -10
     * = -5, and 2 gives 10.
     */
    private fun speedToProgress(speed: Float): Double {
        return (if (speed > 1f) {
            (speed - 1f) / (maxSpeed - 1f) * 10f
        } else if (speed < 1f) {
            (speed - 1f) / (minSpeed - 1f) * -10f
        } else {
            0f
        }).toDouble()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface SpeedListener {
        fun onSpeedChanged(speed: Float)

        fun onEditFinished()
    }
}
