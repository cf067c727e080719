/*
 * Shows a dialog where the user types a custom width and height, each accepted only between 50 and
 * 5000. When OK is pressed it writes the resulting scale and the entered values to the
 * ImageContainer singleton, then notifies the listener and the host EditorActivity. If the dialog
 * goes away without OK, onDestroy hands the proportion given to setProportionListener back to the
 * listener. The two text watchers, validateField, updateOkState and the OK handler share the
 * widthValid and heightValid flags. When the link is on, typing in the focused field rewrites the
 * other field using ratio.
 */
package com.bravonex.app.release

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.common.BannerTracker
import com.bravonex.baselib.common.ToastUtils
import java.math.BigDecimal
import java.util.HashMap

class CustomRatioDialogFragment : DialogFragment() {
    /**
     * Set by the cast in onAttach; onCreateDialog, the OK handler and onDestroy dereference it
     * with !!, so the host must be an EditorActivity.
     */
    private var activity: EditorActivity? = null
    private var widthEdit: EditText? = null
    private var heightEdit: EditText? = null
    private var okButton: TextView? = null
    private var cancelButton: TextView? = null
    private var errorNote: TextView? = null
    private var linkButton: ImageView? = null
    private var widthUnderline: View? = null
    private var heightUnderline: View? = null
    //图片比例是否锁定，如果已经锁定，则键入宽度时，高度自动填充为等比例的值
    private var ratioLocked = false
    //当前比例锁定的比例
    private var ratio = 0f
    private var listener: NewFragmentProportion.RatioChangeListener? = null
    /**
     * Becomes true only after a successful OK; onDestroy reads it to decide whether to restore
     * savedProportion.
     */
    private var applied = false
    /**
     * The value handed back through listener.onProportionChanged when the dialog closes without
     * applying.
     */
    private var savedProportion = 0
    private var viewCache: HashMap<Any, Any?>? = null
    // Empty fields are not valid; a stored ratio fills them with valid sides (bindViews).
    private var widthValid = false
    private var heightValid = false

    enum class Axis {
        WIDTH, HEIGHT
    }

    override fun onAttach(activity: Activity) {
        BannerTracker.log("CustomRatioDialogFragment/onAttach")
        // The cast throws ClassCastException if the host activity is not an EditorActivity.
        this.activity = activity as EditorActivity
        super.onAttach(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.custom_ratio_dialog, container, false)
        bindViews(view)
        return view

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                super.onBackPressed()
            }
        }
    }

    /**
     * Must be called before the dialog is destroyed, or onDestroy has no listener to restore the
     * previous proportion through.
     */
    fun setProportionListener(listener: NewFragmentProportion.RatioChangeListener, proportion: Int) {
        this.listener = listener
        savedProportion = proportion
    }

    private fun bindViews(view: View) {
        widthEdit = view.findViewById<View>(R.id.ratioEditWidth) as EditText
        heightEdit = view.findViewById<View>(R.id.ratioEditHeight) as EditText
        okButton = view.findViewById<View>(R.id.ok_btn) as TextView
        cancelButton = view.findViewById<View>(com.bravonex.cloudlib.R.id.cancel_btn) as TextView
        linkButton = view.findViewById<View>(R.id.link_btn) as ImageView
        errorNote = view.findViewById<View>(R.id.error_note) as TextView?
        widthUnderline = view.findViewById(R.id.ratioEditWidth_underline)
        heightUnderline = view.findViewById(R.id.ratioEditHeight_underline)
        //点击OK
        if (okButton != null) {
            okButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Out-of-range input only greys the OK button, so this check is what actually
                    // blocks the click.
                    if (widthValid && heightValid) {

                        val enteredWidth: Float
                        val enteredHeight: Float
                        // Rounds each side to two decimals half-up, so "1200" becomes 1200.00 and
                        // then 1200f.
                        val b1 = BigDecimal(widthEdit?.text.toString())
                        val b2 = BigDecimal(heightEdit?.text.toString())
                        enteredWidth = b1.setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
                        enteredHeight = b2.setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
                        // With the link on, the stored ratio is used rather than the entered
                        // sides, so truncation of the auto-filled field does not skew it: ratio
                        // 1.5 with width 1000 fills 666, and 1000/666 would be about 1.5015.
                        val scale: Float =
                            if (ratioLocked) ratio else enteredWidth / enteredHeight
                        // A NaN scale is not stored; the dialog stays open and a toast is shown.
                        if (scale.isNaN()) {
                            applied = false
                            ToastUtils.show3(activity!!, activity!!.getString(R.string.custom_ratio_invalid))
                            return
                        }
                        // In these modes, and only while gridMode is not 4, switches to grid mode
                        // 1, marks the first image as fit and rebuilds the grid before the new
                        // scale is set.
                        if (AppConfig.mode == EditorActivity.MODE_SINGLE || AppConfig.mode == 10) {
                            if (ImageContainer.getInstance().gridMode != 4) {
                                ImageContainer.getInstance().selectSwitchMode = 1
                                ImageContainer.getInstance().gridMode = 1
                                val imageList = ImageContainer.getInstance().images

                                if (imageList != null && !imageList.isEmpty()) {
                                    imageList[0].isFit = true
                                }
                                if (activity != null) activity!!.resetGridLayout()
                            }
                        }
                        // Stores the scale first, then sets proportion to -1 and turns free-full
                        // off.
                        ImageContainer.getInstance().scale = scale
                        ImageContainer.getInstance().setProportion(-1)
                        ImageContainer.getInstance().setFreeFull(false)
                        //Save the width, height and link state of the custom ratio.
                        ImageContainer.getInstance().setCustomRatio(
                            floatArrayOf(
                                enteredWidth,
                                enteredHeight,
                                0f,
                                50f,
                                if (ratioLocked) 1f else 0f
                            )
                        )
                        // Set before dismiss so the later onDestroy sees the ratio as applied and
                        // does not restore savedProportion.
                        applied = true
                        dismiss()
                        // NaN was rejected above, so exactly one branch runs: 800x1200 gives about
                        // 0.667 and mode false, while 1200x800 gives 1.5 and mode true.
                        if (scale < 1) {
                            ImageContainer.getInstance().setProportionMode(false)
                            if (listener != null) listener!!.onModeChanged(false)
                        } else if (scale >= 1) {
                            ImageContainer.getInstance().setProportionMode(true)
                            if (listener != null) listener!!.onModeChanged(true)
                        }

                        // The width is truncated to an Int here, so 1200.75 is passed as 1200.
                        if (activity != null) activity!!.updateCustomWidth(enteredWidth.toInt())
                        if (activity != null) activity!!.refreshEditor(false, false)
                    }
                }
            })
        }
        //点击Cancel
        if (cancelButton != null) {
            cancelButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dismiss()
                }
            })
        }
        //恢复比例设置界面状态
        val customRatio = ImageContainer.getInstance().getCustomRatio()
        if (customRatio != null) {
            widthValid = true
            heightValid = true
            // The stored sides are truncated to whole numbers for display.
            val customWidth = customRatio[0].toInt()
            val customHeight = customRatio[1].toInt()
            // A nonzero [2] swaps the stored sides between the fields; in either case focus goes
            // to the field that shows the larger value.
            if (customRatio[2] == 0f) {
                widthEdit?.setText("" + customWidth.toString())
                heightEdit?.setText("" + customHeight.toString())
                if (customWidth > customHeight) {
                    widthEdit?.requestFocus()
                } else {
                    heightEdit?.requestFocus()
                }

            } else {
                widthEdit?.setText("" + customHeight.toString())
                heightEdit?.setText("" + customWidth.toString())
                if (customHeight > customWidth) {
                    widthEdit?.requestFocus()
                } else {
                    heightEdit?.requestFocus()
                }
            }
            if (customRatio.size >= 5) {
                if (customRatio[4] != 0f) {
                    ratioLocked = true
                    // The ratio comes from the raw stored [0]/[1], regardless of the swap above.
                    ratio = customRatio[0] / customRatio[1]
                    linkButton?.setImageResource(R.drawable.btn_link)
                }
            }
        }
        //为宽，高输入框设置Change事件
        if (widthEdit != null) {
            widthEdit!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Empty text counts as 0, which fails the 50..5000 check.
                    val width: Int = if (s == null || s.length == 0) {
                        0
                    } else {
                        s.toString().toInt()
                    }
                    validateField(width, Axis.WIDTH)

                    //如果ratio已被锁定，则键入宽度时，相应调整高度的值
                    if (ratioLocked) {
                        // Mirroring happens only while the width field has focus, so the setText
                        // on height fires the height watcher without mirroring back, which
                        // prevents a loop.
                        if (widthEdit != null && widthEdit!!.isFocused) {
                            if (heightEdit != null) {
                                // Truncates toward zero: width 1000 with ratio 1.5 gives 666.
                                heightEdit!!.setText((width.toFloat() / ratio).toInt().toString())
                            }
                            // Skips updateOkState here because the height watcher, fired by the
                            // setText above, already calls it after validating the new height.
                            return
                        }
                    }
                    updateOkState()
                }
            })
        }
        if (widthEdit != null) {
            // Puts the cursor after any restored text.
            widthEdit!!.setSelection(widthEdit!!.text.length)
        }
        //为高度输入框设置Change事件
        if (heightEdit != null) {
            heightEdit!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val height: Int = if (s == null || s.length == 0) {
                        0
                    } else {
                        s.toString().toInt()
                    }
                    validateField(height, Axis.HEIGHT)

                    //如果ratio已被锁定，则键入高度时，相应调整宽度的值
                    if (ratioLocked) {
                        if (heightEdit != null && heightEdit!!.isFocused) {
                            if (widthEdit != null) {
                                // Height 800 with ratio 1.5 writes 1200 into the width field.
                                widthEdit!!.setText((height * ratio).toInt().toString())
                            }
                            return
                        }
                    }
                    updateOkState()
                }
            })
        }
        if (heightEdit != null) {
            heightEdit!!.setSelection(heightEdit!!.text.length)
        }
        // The error note and OK's colour follow whether the fields are valid (empty ones are not).
        updateOkState()
        if (linkButton != null) {
            linkButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Unlinking only changes the icon and keeps the old ratio; linking reads a
                    // fresh ratio from the fields.
                    if (ratioLocked) {
                        if (linkButton != null) {
                            linkButton!!.setImageResource(R.drawable.btn_unlink)
                        }
                    } else {
                        val sWidth = widthEdit?.text
                        val sHeight = heightEdit?.text
                        // These early returns leave ratioLocked unchanged, so the link stays off
                        // while either field is empty or zero.
                        if (sWidth == null) return
                        if (sWidth.length == 0 || sHeight == null || sHeight.length == 0) return
                        if (sWidth.toString().toInt() == 0 || sHeight.toString().toInt() == 0) return
                        // For example, 1920 and 1080 give a ratio of about 1.778.
                        ratio = sWidth.toString().toFloat() / sHeight.toString().toFloat()
                        if (linkButton != null) {
                            linkButton!!.setImageResource(R.drawable.btn_link)
                        }
                    }
                    ratioLocked = !ratioLocked
                }

            })
        }
    }

    private fun validateField(value: Int, axis: Axis) {
        // The bounds are inclusive: 50 and 5000 pass, while 49 and 5001 fail.
        val valid = !(50 > value || 5000 < value)
        when (axis) {
            Axis.WIDTH -> {
                if (valid) {
                    widthEdit?.setTextColor(resources.getColor(R.color.pg_grey_700))
                    widthUnderline?.setBackgroundColor(resources.getColor(R.color.pg_grey_500))
                } else {
                    widthEdit?.setTextColor(resources.getColor(R.color.pg_red_700))
                    widthUnderline?.setBackgroundColor(resources.getColor(R.color.pg_red_700))
                }
                // updateOkState and the OK handler read this flag later.
                widthValid = valid
            }

            Axis.HEIGHT -> {
                if (valid) {
                    heightEdit?.setTextColor(resources.getColor(R.color.pg_grey_700))
                    heightUnderline?.setBackgroundColor(resources.getColor(R.color.pg_grey_500))
                } else {
                    heightEdit?.setTextColor(resources.getColor(R.color.pg_red_700))
                    heightUnderline?.setBackgroundColor(resources.getColor(R.color.pg_red_700))
                }
                heightValid = valid
            }
        }
    }

    /**
     * Only changes how the button looks and shows or hides the error note; the OK handler checks
     * the flags itself.
     */
    private fun updateOkState() {
        if (widthValid && heightValid) {
            errorNote?.visibility = View.INVISIBLE
            okButton?.setTextColor(resources.getColor(R.color.pg_aqua_500))
        } else {
            errorNote?.visibility = View.VISIBLE
            okButton?.setTextColor(Color.parseColor("#4c2fbdc7"))
        }
    }

    override fun onDestroy() {
        BannerTracker.log("CustomRatioDialogFragment/onDestroy")

        // On an applied OK, customRatioDialogShowing is not reset here.
        if (!applied) {
            if (listener != null) {
                listener!!.onProportionChanged(savedProportion)
            }
            activity!!.customRatioDialogShowing = false
        }
        super.onDestroy()
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the map after the view is torn down.
        clearViewCache()
    }
}
