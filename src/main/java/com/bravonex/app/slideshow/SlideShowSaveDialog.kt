/*
 * A frameless dialog fragment that lets the user pick slideshow export quality ("low", "medium",
 * "high" or "1080p"), stores it through `DeviceInfo`, and starts the save. For non-premium users
 * it shows a join-premium panel and a mask that swallows taps on premium-only options. It also
 * listens on `RxBus` for `StoreUpdateEvent`, which hides those views. Close, cancel and save each
 * stop slideshow playback on the host, which the code casts to `EditorActivity`, and the premium
 * panel casts the activity to `ParentActivity`. The bus subscription is released in `onDestroy`.
 */
package com.bravonex.app.slideshow

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.infoc.gridplus.SavePopupReport
import com.bravonex.app.release.DeviceInfo
import com.bravonex.app.release.EditorActivity
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.store.events.StoreUpdateEvent
import com.bravonex.baselib.bus.DisposableManager
import com.bravonex.baselib.bus.RxBus
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.view.TypefacedTextView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class SlideShowSaveDialog : DialogFragment(), View.OnClickListener {

	/**
	 * Set only on the non-premium path through `subscribePremiumChanges`. `disposeSubscription`
	 * releases it.
	 */
	private var premiumSubscription: Disposable? = null

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Runs before `super.onCreateDialog` so the style applies to the dialog created there.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog)
		return super.onCreateDialog(savedInstanceState)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.slideshow_save_dialog, container)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Runs here because `updatePremiumViews` needs `requireView()`, which only works once the
		// view exists.
		updatePremiumViews()
		SavePopupReport.report(2, 0)
		super.onViewCreated(view, savedInstanceState)
	}

	override fun onDestroy() {
		super.onDestroy()
		disposeSubscription()
	}

	override fun dismissAllowingStateLoss() {
		// Skips the dismissal when the fragment has no `FragmentManager`, for example when it is
		// no longer attached.
		if (fragmentManager != null) {
			super.dismissAllowingStateLoss()
		}
	}

	override fun onCancel(dialog: DialogInterface) {
		// The `EditorActivity` cast happens only while the activity is still alive.
		if (!isActivityGone) {
			(context as EditorActivity).updateSlideshowPlayback(false, false)
		}
		super.onCancel(dialog)
	}

	/**
	 * Must run after the view is created. After the premium branch, it checks the radio button
	 * that matches the stored quality and routes both the rows and the buttons to `onClick`.
	 */
	fun updatePremiumViews() {
		if (IabUtils.isPremiumUser()) {
			requireView().findViewById<ConstraintLayout>(R.id.joinPremiumContainer).visibility = View.GONE
			requireView().findViewById<FrameLayout>(R.id.flNotPremiumMask).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvPremiumOnly).visibility = View.GONE

		} else {
			// A non-premium user whose stored quality is "1080p" is moved to "medium" before the
			// radio sync below, so the premium-only option never shows as chosen.
			if (TextUtils.equals("1080p", DeviceInfo.getSaveVideoQuality(context))) {
				DeviceInfo.setSaveVideoQuality(activity, "medium")
			}
			requireView().findViewById<ConstraintLayout>(R.id.joinPremiumContainer).visibility = View.VISIBLE
			requireView().findViewById<ConstraintLayout>(R.id.joinPremiumContainer).setOnClickListener(this)
			// the mask swallows clicks on the premium-only options
			requireView().findViewById<FrameLayout>(R.id.flNotPremiumMask).setOnClickListener(NoOpClickListener)
			subscribePremiumChanges()
			PremiumPlanLog.logOperation(1, 50, "", 99)
		}
		// Compares in lower case, so a stored "Medium" still checks the medium button. A value
		// outside the four leaves every button unchecked.
		when (DeviceInfo.getSaveVideoQuality(context).lowercase()) {
			"high" ->
				requireView().findViewById<RadioButton>(R.id.rbHighQuality).isChecked = true
			"medium" ->
				requireView().findViewById<RadioButton>(R.id.rbMediumQuality).isChecked = true
			"low" ->
				requireView().findViewById<RadioButton>(R.id.rbLowQuality).isChecked = true
			"1080p" ->
				requireView().findViewById<RadioButton>(R.id.rbSlideshow1080P).isChecked = true
		}

		// Both the row layouts and the radio buttons send clicks here, so a tap anywhere on a row
		// selects that quality.
		requireView().findViewById<LinearLayout>(R.id.llLowQuality).setOnClickListener(this)
		requireView().findViewById<LinearLayout>(R.id.llMediumQuality).setOnClickListener(this)
		requireView().findViewById<LinearLayout>(R.id.llHighQuality).setOnClickListener(this)
		requireView().findViewById<LinearLayout>(R.id.llSlideshow1080P).setOnClickListener(this)
		requireView().findViewById<RadioButton>(R.id.rbLowQuality).setOnClickListener(this)
		requireView().findViewById<RadioButton>(R.id.rbMediumQuality).setOnClickListener(this)
		requireView().findViewById<RadioButton>(R.id.rbHighQuality).setOnClickListener(this)
		requireView().findViewById<RadioButton>(R.id.rbSlideshow1080P).setOnClickListener(this)
		requireView().findViewById<IconFontTextView>(R.id.slideshowCloseBtn).setOnClickListener(this)
		requireView().findViewById<TypefacedTextView>(R.id.slideshowSaveBtn).setOnClickListener(this)
		requireView().findViewById<AppCompatCheckBox>(R.id.remindMeCheckbox).setOnClickListener(this)
	}

	/**
	 * Each quality branch saves the choice and then sets all four buttons itself, so exactly one
	 * stays checked.
	 */
	override fun onClick(view: View) {
		when (view.id) {
			R.id.rbLowQuality, R.id.llLowQuality -> {
				DeviceInfo.setSaveVideoQuality(context, "low")
				requireView().findViewById<RadioButton>(R.id.rbLowQuality).isChecked = true
				requireView().findViewById<RadioButton>(R.id.rbMediumQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbHighQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbSlideshow1080P).isChecked = false
			}
			R.id.rbMediumQuality, R.id.llMediumQuality -> {
				DeviceInfo.setSaveVideoQuality(context, "medium")
				requireView().findViewById<RadioButton>(R.id.rbLowQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbMediumQuality).isChecked = true
				requireView().findViewById<RadioButton>(R.id.rbHighQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbSlideshow1080P).isChecked = false
			}
			R.id.rbHighQuality, R.id.llHighQuality -> {
				DeviceInfo.setSaveVideoQuality(context, "high")
				requireView().findViewById<RadioButton>(R.id.rbLowQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbMediumQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbHighQuality).isChecked = true
				requireView().findViewById<RadioButton>(R.id.rbSlideshow1080P).isChecked = false
			}
			R.id.rbSlideshow1080P, R.id.llSlideshow1080P -> {
				DeviceInfo.setSaveVideoQuality(context, "1080p")
				requireView().findViewById<RadioButton>(R.id.rbLowQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbMediumQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbHighQuality).isChecked = false
				requireView().findViewById<RadioButton>(R.id.rbSlideshow1080P).isChecked = true
			}
			R.id.slideshowCloseBtn -> {
				SavePopupReport.report(5, 0)
				// Casts `context` without a null check, unlike the save branch.
				val editorActivity = context as EditorActivity
				editorActivity.updateSlideshowPlayback(false, false)
				dismissAllowingStateLoss()
			}
			R.id.slideshowSaveBtn -> {
				// Playback stops and `saveSlideshow(false)` starts only when a context is present.
				// The checkbox, the report and the dismissal run either way.
				val context = context
				if (context != null) {
					val editorActivity = context as EditorActivity
					editorActivity.updateSlideshowPlayback(false, false)
					editorActivity.saveSlideshow(false)
				}
				val checkBox = requireView().findViewById<AppCompatCheckBox>(R.id.remindMeCheckbox)
				if (checkBox.isChecked) {
					// A checked box switches off future showings of this dialog.
					AppPreferences.getInstance().setShowSlideshowSaveDialog(false)
				}
				// Reports the quality held at the moment of saving, after any changes made in this
				// dialog.
				saveQualityPreference()
				dismissAllowingStateLoss()
			}
			R.id.joinPremiumContainer -> {
				val activity = activity
				if (activity != null) {
					val parentActivity = activity as ParentActivity
					parentActivity.showPremiumDialog(50, 99, "")
					PremiumPlanLog.logOperation(11, 50, "", 99)
				}
			}
			R.id.remindMeCheckbox -> SavePopupReport.report(6, 0)
		}
	}

	/**
	 * True when the fragment is detached, its activity is finishing, or it is not added. It guards
	 * callbacks that can arrive after teardown.
	 */
	val isActivityGone: Boolean
		get() = activity == null || activity!!.isFinishing || !isAdded

	private fun saveQualityPreference() {
		// Turns the stored quality into a report code: "high" gives 1, "medium" 2, "low" 3,
		// "1080p" 4, and anything else 0.
		when (DeviceInfo.getSaveVideoQuality(context).lowercase()) {
			"high" ->
				SavePopupReport.report(3, 1)
			"medium" ->
				SavePopupReport.report(3, 2)
			"low" ->
				SavePopupReport.report(3, 3)
			"1080p" ->
				SavePopupReport.report(3, 4)
			else -> {
				SavePopupReport.report(3, 0)
			}
		}
	}

	private fun subscribePremiumChanges() {
		premiumSubscription = RxBus.getInstance()
				.observe(StoreUpdateEvent::class.java)
				.subscribe(Consumer<StoreUpdateEvent> {
					// Bus events can arrive after the activity or view is gone, so the view is
					// touched only while the fragment is still attached.
					if (!isActivityGone) {
						requireView().findViewById<ConstraintLayout>(R.id.joinPremiumContainer).visibility = View.GONE
						requireView().findViewById<FrameLayout>(R.id.flNotPremiumMask).visibility = View.GONE
						requireView().findViewById<TextView>(R.id.tvPremiumOnly).visibility = View.GONE
					}
				})
	}

	private fun disposeSubscription() {
		if (premiumSubscription != null) {
			// Clears a handle that is already disposed. A live one is registered with
			// `DisposableManager` and then disposed.
			premiumSubscription = if (premiumSubscription!!.isDisposed) null else premiumSubscription
			if (premiumSubscription != null) {
				DisposableManager.add(premiumSubscription!!)
				premiumSubscription!!.dispose()
			}
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * A stateless shared listener. Giving the mask a click listener makes it consume taps, so they
	 * never reach the options underneath.
	 */
	private object NoOpClickListener : View.OnClickListener {
		override fun onClick(v: View?) {
		}

	}
}
