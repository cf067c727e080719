/*
 * Shows a framed confirmation dialog from the common_dialog_05 layout with a title, body text,
 * positive and negative buttons, a close icon and a toggleable checkbox. Builder collects the
 * settings, and create() hands that same Builder object to a new fragment, which reads it while
 * its views are bound rather than saving it in arguments. bindViews fills the text and wires every
 * click, then pushes the Builder's labels, listeners and flags through the setters, so those
 * setters only act once the views exist. Each button click reports to its listener and then
 * dismisses, and the dialog also closes itself whenever the host pauses.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.bravonex.baselib.R
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.view.TypefacedButton
import com.bravonex.baselib.view.TypefacedTextView

/**
 *  Dialog built from common_dialog_05, with a checkbox and a negative button
 * */
class DialogTemplate05 : DialogFragment(), DialogInterface.OnShowListener {

  companion object {
    private fun newInstance(builder: Builder): DialogTemplate05 {
      // The builder is stored on the instance rather than in arguments, so a fragment recreated
      // by the system after process death has no builder.
      return DialogTemplate05().also { it.builderConfig = builder }
    }
  }

  /**
   * The config belongs to this instance only.
   */
  private var builderConfig: Builder? = null

  /**
   * View references found in bindViews; each stays null if the layout lacks the id, and the
   * setters below then do nothing.
   */
  private var titleView : TextView? = null
  private var contentView : TextView? = null
  private var positiveButton : TextView? = null
  private var negativeButton : TextView? = null
  private var closeButton: IconFontTextView? = null
  private var checkboxContainer : View? = null

  /**
   * Checked before the Builder's values in bindViews, so a non-empty value here wins over the
   * Builder's text and resource.
   */
  private var title: String? = null
  private var content: String? = null
  private var positiveListener: DialogInterface.OnClickListener? = null
  private var negativeListener: DialogInterface.OnClickListener? = null
  private var cancelListener: DialogInterface.OnCancelListener? = null
  private var showListener: DialogInterface.OnShowListener? = null

  /**
   * Public and flipped by each checkbox tap, starting false; button listeners run before
   * dismissal, so they can read the box's state.
   */
  var isChecked = false
  private var cachedValues: HashMap<Any, Any>? = null

  override fun onCreateView(inflater: LayoutInflater,
      container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val root = inflater.inflate(R.layout.common_dialog_05, container)
    bindViews(root)
    // A fragment restored by the system (savedInstanceState present) has no Builder, because the
    // Builder lives only in this field, so it dismisses itself instead of staying up unconfigured.
    if (builderConfig == null && savedInstanceState != null) {
      dismissAllowingStateLoss()
    }
    return root
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // setStyle runs before super.onCreateDialog, so the theme is in place when the Dialog is
    // constructed.
    setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog)
    val dialog = super.onCreateDialog(savedInstanceState)
    // The window feature must be requested before content is set, which happens later when the
    // fragment attaches its view.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // The window background is the dim overlay behind the card; without a Builder, the same
    // default as Builder.overlayColor is used.
    dialog.window?.setBackgroundDrawable(
        ColorDrawable(builderConfig?.overlayColor ?: Color.parseColor("#CC000000")))
    // Routes the show event through onShow to the stored showListener.
    dialog.setOnShowListener(this)
    dialog.setCanceledOnTouchOutside(true)
    retainInstance = true
    return dialog
  }

  override fun onPause() {
    super.onPause()
    // Closing on every pause means the dialog is gone when the user returns; the state-loss
    // variant does not throw if state was already saved.
    dismissAllowingStateLoss()
  }

  private fun bindViews(root: View) {
    // Text comes from the first non-empty source: the title field, then Builder.titleText, then
    // the string at Builder.titleRes. For example, titleText "" and titleRes 0 leave the layout's
    // text, and an empty result hides the view.
    titleView = root.findViewById<TypefacedTextView>(R.id.title)?.let { tv ->
      if (!TextUtils.isEmpty(title)) {
        tv.text = title
      } else if (!TextUtils.isEmpty(builderConfig?.titleText)) {
        tv.text = builderConfig?.titleText
      } else if (builderConfig != null && builderConfig!!.titleRes != 0
          && !TextUtils.isEmpty(getString(builderConfig!!.titleRes))) {
        tv.text = getString(builderConfig?.titleRes?: 0)
      }
      tv.visibility = if (TextUtils.isEmpty(tv.text)) View.GONE else View.VISIBLE
      tv
    }

    // Same three-step fallback as the title, using content, contentText and contentRes.
    contentView = root.findViewById<TypefacedTextView>(R.id.content)?.let { tv ->
      if (!TextUtils.isEmpty(content)) {
        tv.text = content
      } else if (!TextUtils.isEmpty(builderConfig?.contentText)) {
        tv.text = builderConfig?.contentText
      } else if (builderConfig != null && builderConfig!!.contentRes != 0
          && !TextUtils.isEmpty(getString(builderConfig!!.contentRes))) {
        tv.text = getString(builderConfig?.contentRes?: 0)
      }
      tv.visibility = if (TextUtils.isEmpty(tv.text)) View.GONE else View.VISIBLE
      tv
    }

    // Each tap flips isChecked and swaps the icon glyph; the first glyph comes from the layout,
    // not from isChecked.
    root.findViewById<IconFontTextView>(R.id.checkbox)?.let { tv ->
      tv.visibility = View.VISIBLE
      tv.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          isChecked = !isChecked
          if (isChecked) {
            root.findViewById<IconFontTextView>(R.id.checkbox)
                .setText(R.string.iconfont_checkbox_checked)
          } else {
            root.findViewById<IconFontTextView>(R.id.checkbox)
                .setText(R.string.iconfont_checkbox_unchecked)
          }
        }
      })
    }
    checkboxContainer = root.findViewById<LinearLayout>(R.id.checkbox_container)

    // The listener runs before dismissal, so getDialog() still returns the dialog and the listener
    // gets BUTTON_POSITIVE; with no listener the click only dismisses.
    positiveButton = root.findViewById<TypefacedButton>(R.id.btn_positive)?.let { tv ->
      tv.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          val listener = positiveListener
          if (listener != null) {
            listener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE)
          }
          dismissAllowingStateLoss()
        }
      })
      tv
    }
    // Made visible here, but when a Builder is present, setNegativeButton hides it again if
    // negativeRes is 0.
    negativeButton = root.findViewById<TypefacedButton>(R.id.btn_negative)?.let { btn ->
      btn.visibility = View.VISIBLE
      btn.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          val listener = negativeListener
          if (listener != null) {
            listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE)
          }
          dismissAllowingStateLoss()
        }
      })
      btn
    }
    // Dismisses without calling any listener; setCloseVisible may hide it afterwards.
    closeButton = root.findViewById<IconFontTextView>(R.id.btn_cross)?.let {
      it.visibility = View.VISIBLE
      it.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          dismissAllowingStateLoss()
        }
      })
      it
    }
    // Swallow clicks on the card itself
    root.findViewById<CardView>(R.id.card_view)?.setOnClickListener { }

    // Runs last so every view is already bound; with no Builder, the layout defaults stay and no
    // button listeners are set.
    builderConfig?.let {
      setPositiveButton(it.positiveRes, it.positiveListener)
      setNegativeButton(it.negativeRes, it.negativeListener, it.negativeColor)
      setCloseVisible(it.isChecked)
      setCheckboxVisible(it.isCancelable)
      setShowListener(it.showListener)
    }
  }

  /**
   * A resId of 0 means no button, so it is hidden, though the listener is still stored; if the
   * button view is missing, the listener is dropped as well.
   */
  fun setPositiveButton(@StringRes resId: Int, listener: DialogInterface.OnClickListener?) {
    positiveButton?.let {
      if (resId == 0) {
        it.visibility = View.GONE
      } else {
        it.visibility = View.VISIBLE
        it.setText(resId)
      }
      positiveListener = listener
    }
  }

  /**
   * Same 0-means-hidden rule as the positive button; the color is applied only when the button is
   * shown.
   */
  fun setNegativeButton(@StringRes resId: Int, listener: DialogInterface.OnClickListener?, color: Int) {
    negativeButton?.let {
      if (resId == 0) {
        it.visibility = View.GONE
      } else {
        it.visibility = View.VISIBLE
        it.setText(resId)
        it.setTextColor(color)
      }
      negativeListener = listener
    }
  }

  /**
   * Visible only for true, and it re-attaches the same dismiss-only click handler that bindViews
   * already set.
   */
  private fun setCloseVisible(isChecked: Boolean) {
    closeButton?.let {
      if (isChecked) {
        it.visibility = View.VISIBLE
        it.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            dismissAllowingStateLoss()
          }
        })
      } else {
        it.visibility = View.GONE
      }
    }
  }

  /**
   * Shows or hides the whole checkbox row, not just the icon.
   */
  private fun setCheckboxVisible(isShow: Boolean) {
    checkboxContainer?.let {
      if (isShow) {
        it.visibility = View.VISIBLE
      } else {
        it.visibility = View.GONE
      }
    }
  }

  fun setShowListener(l: DialogInterface.OnShowListener?) {
    showListener = l
  }

  override fun onShow(dialog: DialogInterface) {
    showListener?.onShow(dialog)
  }

  /**
   * Forwards to cancelListener, when one is set, after the framework's own cancel handling.
   */
  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    cancelListener?.onCancel(dialog)
  }

  fun clearCache() {
    cachedValues?.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearCache()
  }

  /**
   * Collects settings through chained setters; the getters stay public so the fragment can read
   * the values during bindViews.
   */
  class Builder() {
    /**
     * Cached so repeated show() calls reuse one fragment instance.
     */
    private var dialog: DialogTemplate05? = null

    var overlayColor = Color.parseColor("#CC000000")
      private set
    @StringRes var titleRes = 0
      private set
    var titleText: String = ""
      private set
    @StringRes var contentRes = 0
      private set
    var contentText: String = ""
      private set
    /**
     * 0 is the no-button value the fragment's setters check, so a button stays hidden unless a
     * label is given.
     */
    @StringRes var positiveRes = 0
      private set
    @StringRes var negativeRes = 0
      private set
    var positiveListener: DialogInterface.OnClickListener? = null
      private set
    var negativeListener: DialogInterface.OnClickListener? = null
      private set
    /**
     * Changed only by the three-argument setNegativeButton; the two-argument form keeps this
     * default.
     */
    var negativeColor: Int = Color.parseColor("#b3b3b3")
      private set
    /**
     * Passed to setCloseVisible, so the close icon shows only when this is true, while
     * isCancelable decides whether the checkbox row shows.
     */
    var isChecked: Boolean = false
      private set
    var isCancelable: Boolean = true
      private set

    var showListener: DialogInterface.OnShowListener? = null
      private set

    fun setTitleRes(@StringRes titleRes: Int): Builder {
      this.titleRes = titleRes
      return this
    }

    fun setContentRes(@StringRes contentRes: Int): Builder {
      this.contentRes = contentRes
      return this
    }

    fun setPositiveButton(@StringRes labelId: Int,
        listener: DialogInterface.OnClickListener?): Builder {
      this.positiveRes = labelId
      this.positiveListener = listener
      return this
    }

    fun setNegativeButton(@StringRes labelId: Int,
        listener: DialogInterface.OnClickListener?): Builder {
      this.negativeRes = labelId
      this.negativeListener = listener
      return this
    }

    fun setNegativeButton(@StringRes labelId: Int,
        listener: DialogInterface.OnClickListener?, color: Int): Builder {
      this.negativeRes = labelId
      this.negativeListener = listener
      this.negativeColor = color
      return this
    }

    fun setChecked(checked: Boolean): Builder {
      this.isChecked = checked
      return this
    }

    fun setCancelable(cancelable: Boolean): Builder {
      this.isCancelable = cancelable
      return this
    }

    fun create(): DialogTemplate05 {
      return DialogTemplate05.newInstance(this)
    }

    /**
     * Hands the cached fragment to DialogUtils.showDialog to display it.
     */
    fun show(manager: FragmentManager, tag: String): DialogTemplate05 {
      if (dialog == null) {
        dialog = create()
      }

      DialogUtils.showDialog(manager, dialog!!, tag)
      return dialog!!
    }
  }
}
