/*
 * Edits a watermark's text item in a single-line box that is prefilled from the item or the stored
 * watermark text, raising the keyboard on first draw. Confirm with valid text writes the text into
 * the item at 80% of the editor width, keeps the item's centre, removes this fragment and resumes
 * the waiting coroutine with Mode.Enabled. Cancel removes the fragment, resumes the coroutine with
 * Mode.Disabled and calls onDone. The item and editor host come only from newInstance; both are
 * lateinit, so they must be set before onCreateView and confirm read them. On its VideoPlayer side
 * nothing plays, and a call to isPrepared answers the wait with Mode.Disabled.
 */
package com.bravonex.app.videoedit

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.databinding.DataBindingUtil
import com.bravonex.app.R
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.databinding.EditTextBinding
import com.bravonex.app.release.EditorCallback
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.watermark.mode.Mode
import com.bravonex.app.watermark.ui.FragmentWatermark
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.watermark.WatermarkConstants
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive

class FragmentVideoEditWatermarkInput : CommonBaseFragment(), View.OnClickListener,
    VideoPlayer {

    companion object {
        /** The input panel for a watermark's text item, on the editor host, resuming the watermark panel's wait when done. */
        @JvmStatic
        fun newInstance(editorHost: EditorCallback, item: EditableTextItem, continuation: Continuation<Mode>?) =
            FragmentVideoEditWatermarkInput().apply {
                this.editorHost = editorHost
                watermarkEditor = item
                this.continuation = continuation
            }
    }

    /**
     * Set only when the host activity implements FragmentWatermark.Callback; Cancel then calls
     * onDone and Confirm calls onRefresh.
     */
    private var listener: FragmentWatermark.Callback? = null
    /**
     * Cleared after confirmText resumes it, so any later resume through this field is skipped.
     */
    private var continuation: Continuation<Mode>? = null
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Applied as a LengthFilter after the prefill, so it limits what is typed.
     */
    private var maxLength = WatermarkConstants.MAX_TEXT_LENGTH
    private lateinit var binding: EditTextBinding
    private lateinit var watermarkEditor: EditableTextItem
    private lateinit var editorHost: EditorCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentWatermark.Callback) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_text_edit, container, false)
        setupViews()
        return binding.root
    }

    private fun setupViews() {
        // Kept so the keyboard can be shown on first draw and hidden on confirm or when the view
        // is destroyed.
        inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        // A text being edited shows its words; a watermark's new (blank) item the stored name.
        val s = watermarkEditor.getText().takeUnless { it.isNullOrEmpty() } ?: WatermarkConstants.getWatermarkText()
        binding.editText.apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setSingleLine()
            // "No Edit" or an empty text shows the hint. Text failing isValidText leaves the box
            // empty without setting a hint here.
            if ("No Edit" != s) {
                if (!TextUtils.isEmpty(s)) {
                    if (WatermarkConstants.isValidText(s)) {
                        setText(s)
                        // Puts the cursor at the end, so typing appends to the prefilled text.
                        setSelection(s.length)
                    } else {
                        setText("")
                    }
                } else {
                    hint = getString(R.string.watermark_hint)
                }
            } else {
                hint = getString(R.string.watermark_hint)
            }
        }

        binding.editText.apply {
            gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))

            // Focus waits until the view is about to draw. The listener removes itself once the
            // keyboard is requested, and returning false cancels that draw pass.
            viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        if (inputMethodManager != null) {
                            focusAndShowKeyboard()
                            viewTreeObserver.removeOnPreDrawListener(this)
                        }
                        return false
                    }
                }
            )
        }
        binding.editTextForeground.visibility = View.GONE
        binding.cancelContainer.setOnClickListener(this)
        binding.confirmContainer.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        inputMethodManager?.let {
            // Hides the keyboard only while the input method is active, then drops the manager so
            // later calls find null.
            if (it.isActive) hideKeyboard()
        }
        inputMethodManager = null
    }


    private fun focusAndShowKeyboard() {
        binding.editText.requestFocus()
        inputMethodManager?.showSoftInput(binding.editText, 0)
    }

    private fun hideKeyboard() {
        binding.editText.clearFocus()
        inputMethodManager?.hideSoftInputFromWindow(binding.editText.windowToken, 0)
    }

    //region VideoPlayer
    override fun isPrepared(): Boolean {
        // Any call answers the watermark panel's wait with Disabled, while the player never
        // reports being prepared or playing.
        continuation?.resumeWith(Result.success(Mode.Disabled))
        return false
    }

    override fun setPlayState(state: VideoPlayer.PlayState) {
    }

    override fun isPlaying(): Boolean {
        return false
    }

    //endregion

    override fun onClick(view: View) {
        when (view.id) {
            com.bravonex.cloudlib.R.id.btn_cancel -> {
                dismissFragment()
                // The continuation is resumed here but not cleared.
                continuation?.resume(Mode.Disabled)
                listener?.onDone()
            }
            R.id.btn_confirm -> {
                // An empty name adds nothing: the input stays open; OK leaves the waiting panel open to show the name.
                if (!WatermarkConstants.isValidText(binding.editText.text.toString())) return
                confirmText()
                listener?.onRefresh()
            }
        }

    }

    /**
     * Back closes the input as its Cancel does, but leaves open the panel that asked for it, its wait unanswered
     * (answered Disabled, the Name tab's processNameItemClick would add an empty name).
     */
    override fun onBackPressed(): Boolean {
        dismissFragment()
        return true
    }

    private fun confirmText() {
        // The label keeps its centre: its half size is read before setText resizes it, and setBounds
        // moves it by the difference to its half size afterwards.
        val pos = PointF(watermarkEditor.width / 2f, watermarkEditor.height / 2f)
        try {
            val screenWidth: Int
            val subtitleContainer = editorHost.editorController
            if (subtitleContainer != null) {
                screenWidth = subtitleContainer.width
            } else {
                screenWidth = DensityUtils.getScreenWidth(TheApplication.getAppContext())
            }
            // Text wraps at 80% of the editor controller's width, or of the screen width when
            // there is no controller; 1080 px gives 864.
            val labelWidth = (screenWidth * 0.80f).toInt()
            watermarkEditor.setText(binding.editText.text.toString(), labelWidth)
            watermarkEditor.setEditing(true)
            watermarkEditor.setEditableText(binding.editText.editableText)
            // For example, a 200 x 60 label that grows to 300 x 60 passes (100, 30) and (150, 30).
            watermarkEditor.setBounds(pos, PointF(watermarkEditor.width / 2f, watermarkEditor.height / 2f))
            // The item is hidden after the update; only the OutOfMemoryError path below shows it
            // again.
            watermarkEditor.setVisible(false)
            CrashlyticsUtils.log("FragmentVideoEditWatermarkInput confirm text change")
            hideKeyboard()
            fragmentManager
                ?.beginTransaction()
                ?.remove(this@FragmentVideoEditWatermarkInput)
                ?.commitAllowingStateLoss()
        } catch (e: OutOfMemoryError) {
            CrashlyticsUtils.log("FragmentVideoEditWatermarkInput showOOMDialogFragment")
            watermarkEditor.setBounds(pos, PointF(watermarkEditor.width / 2f, watermarkEditor.height / 2f))
            watermarkEditor.setVisible(true)
        }

        AppLog.verbose("continuation active state = ${continuation?.context?.isActive}")
        // Nulling the field right after resuming keeps isPrepared or a second confirm from
        // resuming the same continuation again.
        continuation?.resume(Mode.Enabled)
        continuation = null
    }

    private fun dismissFragment() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, accepting that it may be lost on restore.
        fragmentManager?.beginTransaction()?.remove(this@FragmentVideoEditWatermarkInput)
            ?.commitAllowingStateLoss()
    }

}
