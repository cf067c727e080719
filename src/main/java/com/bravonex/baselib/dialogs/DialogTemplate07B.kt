/*
 * Shows a dialog from common_dialog_07 with a title, body text and a single call-to-action button,
 * configured through a Builder. The Builder object is passed to the fragment in memory; onCreate
 * removes any fragment that has no Builder, and bindViews then reads the Builder's values with
 * non-null assertions. Unset resources use -1, which the fragment's setters treat as "hide this
 * view". Tapping the button notifies its listener and dismisses, and tapping the space around the
 * card dismisses and reports a cancel.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.bravonex.baselib.R

/**
 * Create common_dialog_07
 * **/
class DialogTemplate07B : DialogFragment() {

  companion object {
    private fun newInstance(builder: Builder): DialogTemplate07B {
      return DialogTemplate07B().also { it.builderConfig = builder }
    }
  }

  /**
   * The config belongs to this instance only.
   */
  private var builderConfig: Builder? = null

  private var titleView: TextView? = null
  private var contentView: TextView? = null
  private var ctaButton: Button? = null

  private var title: String? = null
  private var content: String? = null
  private var ctaListener: DialogInterface.OnClickListener? = null
  private var cancelListener: DialogInterface.OnCancelListener? = null

  /**
   * Attached to the space around the card; it dismisses first and then reports a cancel through
   * cancelListener.
   */
  private val outsideClickListener: View.OnClickListener = object : View.OnClickListener {
    override fun onClick(v: View) {
      dismiss()
      cancelListener?.onCancel(dialog)
    }
  }

  private var cache: HashMap<Any, Any>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A fragment rebuilt by the system without its builder shows no dialog and removes itself.
    if (builderConfig == null) {
      showsDialog = false
      dismissAllowingStateLoss()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // attachToRoot is false, so the fragment machinery adds the view itself.
    val root = inflater.inflate(R.layout.common_dialog_07, container, false)
    bindViews(root)
    return root
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog)
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(
        ColorDrawable(builderConfig?.overlayColor ?: Color.parseColor("#CC000000")))
    dialog.setCanceledOnTouchOutside(true)
    // retainInstance keeps this instance, and with it builderConfig, across configuration changes.
    retainInstance = true

    return dialog
  }

  /**
   * The title and content fields are applied first, but the Builder's resources are set afterwards
   * and override them, either with text or by hiding the view.
   */
  fun bindViews(root: View) {
    titleView = root.findViewById(R.id.title)
    if (!title.isNullOrEmpty()) {
      titleView?.text = title
    }

    contentView = root.findViewById(R.id.content)
    if (!content.isNullOrEmpty()) {
      contentView!!.text = content
    }

    // The listener gets BUTTON_POSITIVE before dismiss(), so it runs while the dialog is still
    // showing.
    ctaButton = root.findViewById<Button>(R.id.cta_btn)?.let { btn ->
      btn.visibility = View.VISIBLE
      btn.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          ctaListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
          dismiss()
        }
      })
      btn
    }

    val outerSpace = root.findViewById<ViewGroup>(R.id.dialog_07_outer_space)
    outerSpace?.setOnClickListener(outsideClickListener)
    // Swallow clicks on the card so they don't reach the outer space
    root.findViewById<CardView>(R.id.card_view)?.setOnClickListener { }

    // The non-null assertions assume the dialog was made through Builder; a recreated fragment
    // with no stored builder removes itself in onCreate and never gets here.
    setTitleRes(builderConfig!!.titleRes)
    setContentRes(builderConfig!!.contentRes)
    setCtaButton(builderConfig!!.ctaRes, builderConfig!!.ctaStartColor,
        builderConfig!!.ctaEndColor, builderConfig!!.ctaListener)
  }

  /**
   * Only negative ids hide the view. The Builder default of -1 hides the title, while any other
   * value, 0 included, is passed to setText as a string resource.
   */
  fun setTitleRes(resId: Int) {
    titleView?.let {
      if (resId < 0) {
        it.visibility = View.GONE
      } else {
        it.visibility = View.VISIBLE
        it.setText(resId)
      }
    }
  }

  /**
   * Same negative-means-hidden rule as setTitleRes.
   */
  fun setContentRes(resId: Int) {
    contentView?.let {
      if (resId < 0) {
        it.visibility = View.GONE
      } else {
        it.visibility = View.VISIBLE
        it.setText(resId)
      }
    }
  }

  /**
   * A negative resId hides the button. Otherwise a left-to-right gradient replaces the background
   * only when both colors are non-null, and the layout's background stays if not. The listener is
   * kept even when the button is hidden, but dropped if the button view is missing.
   */
  fun setCtaButton(
      resId: Int,
      startColor: Int?,
      endColor: Int?,
      listener: DialogInterface.OnClickListener?) {
    ctaButton?.let {
      if (resId < 0) {
        it.visibility = View.GONE
      } else {
        it.visibility = View.VISIBLE
        it.setText(resId)
        if (startColor != null && endColor != null) {
          val colorGradient: GradientDrawable = GradientDrawable(
              GradientDrawable.Orientation.LEFT_RIGHT,
              intArrayOf(startColor, endColor))
          @Suppress("DEPRECATION")
          it.setBackgroundDrawable(colorGradient)
        }
      }
      ctaListener = listener
    }
  }

  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    cancelListener?.onCancel(dialog)
  }

  fun clearCache() {
    cache?.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearCache()
  }

  /**
   * Unset resources default to -1 so the fragment hides the matching view; each setter returns
   * this for chaining.
   */
  class Builder() {
    /**
     * Cached so repeated show() calls show the same fragment instance.
     */
    private var dialog: DialogTemplate07B? = null

    var ctaListener: DialogInterface.OnClickListener? = null
      private set
    var ctaStartColor: Int? = null
      private set
    var ctaEndColor: Int? = null
      private set

    var overlayColor = Color.parseColor("#CC000000")
      private set
    @StringRes var titleRes = -1
      private set
    @StringRes var contentRes = -1
      private set
    private var dismissRes = -1
    @StringRes var ctaRes = -1
      private set

    fun setTitleRes(@StringRes resId: Int): Builder {
      this.titleRes = resId
      return this
    }

    fun setContentRes(@StringRes resId: Int): Builder {
      this.contentRes = resId
      return this
    }

    fun setCtaButton(@StringRes resId: Int, listener: DialogInterface.OnClickListener?): Builder {
      this.ctaRes = resId
      this.ctaListener = listener
      return this
    }

    fun create(): DialogTemplate07B {
      return DialogTemplate07B.newInstance(this)
    }

    fun show(manager: FragmentManager, tag: String): DialogTemplate07B {
      if (dialog == null) {
        dialog = create()
      }

      // DialogFragment.show adds this fragment to the manager under the given tag.
      dialog!!.show(manager, tag)
      return dialog!!
    }
  }
}
