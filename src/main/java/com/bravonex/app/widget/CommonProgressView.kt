/*
 * A progress overlay that inflates its own layout and switches between two looks: a dimmed spinner
 * with a text label for saving and loading, and a transparent animated indicator for video
 * seeking. Callers use show to make it visible, updateProgress to push values and hide to remove
 * it. Each update reapplies the style for its type, so changing type while the overlay is shown
 * swaps which child views are visible.
 */
package com.bravonex.app.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import com.bravonex.app.R
import com.bravonex.app.databinding.AbstractLoadingBinding

class CommonProgressView : ConstraintLayout {

    enum class ProgressType {
        SAVING, LOADING, VIDEO_SEEK
    }

    /**
     * Set by inflateLayout in both constructors, so it is ready before any public method runs.
     */
    private lateinit var binding: AbstractLoadingBinding

    private var savingLabel: String? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).apply {
            // Attaching to this view makes the inflated layout its child content.
            binding = DataBindingUtil.inflate(this, R.layout.videoedit_progressbar, this@CommonProgressView, true)
        }
        savingLabel = context.getString(R.string.saving)
    }

    /**
     * Passing 0 makes SAVING show the bare label rather than a percentage.
     */
    fun show(type: ProgressType) {
        visibility = View.VISIBLE
        updateProgress(type, 0)
    }

    fun hide() {
        visibility = View.GONE
        binding.videoSeekingProgress.visibility = View.GONE
        binding.lightProgressView.cancelAnimation()
    }

    /**
     * With no value nothing changes, not even the z-order, and only the first value is read. For
     * SAVING, 42 shows the saving label followed by 42%, while 0 or a negative value shows the
     * plain label. VIDEO_SEEK leaves the text as it was.
     */
    fun updateProgress(type: ProgressType, vararg param: Int) {
        if (param.isEmpty())
            return

        bringToFront()

        val progress = param[0]
        applyStyle(type)

        when(type) {
            ProgressType.LOADING -> binding.loadingText.setText(R.string.loading)
            ProgressType.SAVING -> {
                if (progress > 0) binding.loadingText.text = "$savingLabel $progress%"
                else binding.loadingText.setText(R.string.saving)
            }
            ProgressType.VIDEO_SEEK -> { }
        }
    }

    private fun applyStyle(type: ProgressType) {
        when(type) {
            ProgressType.VIDEO_SEEK -> {
                binding.videoSeekingProgress.visibility = View.VISIBLE
                // Skipping the call while the animation runs keeps it from restarting on every
                // update.
                if (!binding.lightProgressView.isAnimating) {
                    binding.lightProgressView.playAnimation()
                }
                binding.regularProgress.visibility = View.GONE
                binding.rootLayout.background = ColorDrawable(Color.TRANSPARENT)
            }
            else -> {
                binding.videoSeekingProgress.visibility = View.GONE
                binding.lightProgressView.cancelAnimation()
                binding.regularProgress.visibility = View.VISIBLE
                val color = context.resources.getColor(R.color.pg_black_60pa)
                binding.rootLayout.background = ColorDrawable(color)
            }
        }
    }
}
