/*
 * Shows a color picker panel that swaps between a solid-color child fragment and a full-color
 * child fragment inside color_content, and runs a seek bar that edits the selected editor item's
 * background. Child fragments are built on first use and kept in fragmentCache, so switching tabs
 * reuses one instance of each. Opening the full picker goes through updatePremiumUi, which reads
 * the premium purchase state: buyers see a one-time intro dialog and then the full picker, while
 * others get a trial dialog that leads to the subscribe dialog. Coroutines run on the main
 * dispatcher under a SupervisorJob that onDestroy cancels.
 */
package com.bravonex.app.release

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bravonex.app.R
import com.bravonex.app.iab.IabPurchaseState
import com.bravonex.app.iab.PremiumService
import com.bravonex.app.release.model.BackgroundViewModel
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.dialogs.DialogTemplate02
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.support.BooleanFragmentArg
import com.bravonex.baselib.support.IntFragmentArg
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

class ColorMainFragment : CommonBaseFragment(), CoroutineScope {

    /**
     * Set only when the host is an EditorActivity; otherwise this and viewModel stay null.
     */
    private var activity: EditorActivity? = null
    private var rootView: ViewGroup? = null
    /**
     * Holds the first purchase state that PurchaseStatusLiveData delivers after the view is
     * created.
     */
    private var premiumResult: IabPurchaseState? = null
    /**
     * Copied into the solid fragment's showAbsorption only when that fragment is first built, so
     * later calls to the setter do not reach an existing instance.
     */
    private var fullColorEnabled = false

    private var viewModel: BackgroundViewModel? = null
    /**
     * A SupervisorJob lets one child coroutine fail without cancelling the other coroutines of
     * this fragment.
     */
    private val job = SupervisorJob()

    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread.
     */
    override val coroutineContext: CoroutineContext =
        Dispatchers.Main.immediate.plus(job)

    /**
     * Keys for fragmentCache, one per picker tab.
     */
    sealed class ColorPickerKind {
        object SolidColorKind : ColorPickerKind()
        object FullColorKind : ColorPickerKind()
    }

    /**
     * Holds at most one fragment per kind for the life of this fragment.
     */
    private val fragmentCache = hashMapOf<ColorPickerKind, CommonBaseFragment>()

    /**
     * The seek bar changes items only when this is MODE_TEXT; the value is also copied into the
     * solid fragment when it is first built.
     */
    private var bgType: Int = FragmentBgList.MODE_IMAGE

    /**
     * Handed to the solid fragment on creation, so reassign it before getColorFragment first runs;
     * each value received in onCreateView calls updatePremiumUi(true, true).
     */
    var colorChannel: Channel<Int> = Channel()

    /**
     * Receives 1 from updatePremiumUi when forceSubscribe is set; with a default rendezvous
     * Channel, trySend succeeds only if a receiver is already waiting.
     */
    var radiusChannel: Channel<Int> = Channel()

    fun setFullColorEnabled(enabled: Boolean) {
        this.fullColorEnabled = enabled
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EditorActivity) {
            activity = context
            // Scoped to the activity, so other fragments of the same EditorActivity get the same
            // BackgroundViewModel.
            viewModel = ViewModelProviders.of(activity!!).get(BackgroundViewModel::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.warn("onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.color_picker_main_layout, container, false)
        rootView = view as? ViewGroup
        setupViews()
        // Suspends until the first purchase state arrives through IabResultObserver.
        launch {
            val premium = getIABResultAsync(this@ColorMainFragment).await()
            premiumResult = premium
        }

        // Runs until the channel is closed or job is cancelled in onDestroy.
        launch {
            for (state in colorChannel) {
                updatePremiumUi(true, true)
            }
        }

        return rootView
    }


    private fun setupViews() {
        val parent = rootView
        if (parent != null) {
            // Shows either the radius header or the color header, never both.
            if (showBgRadiusAdjust) {
                val bgColorTitle = parent.findViewById<ConstraintLayout>(R.id.bgColorTitleMain)
                bgColorTitle?.visibility = View.GONE
                val bgRadiusTitle = parent.findViewById<ConstraintLayout>(R.id.bgRadiusMain)
                bgRadiusTitle?.visibility = View.VISIBLE
            } else {
                val bgColorTitle = parent.findViewById<ConstraintLayout>(R.id.bgColorTitleMain)
                bgColorTitle?.visibility = View.VISIBLE
                val bgRadiusTitle = parent.findViewById<ConstraintLayout>(R.id.bgRadiusMain)
                bgRadiusTitle?.visibility = View.GONE
            }
            val fm = childFragmentManager
            val fragments = getColorFragment()
            val ft = fm.beginTransaction()
            // commitAllowingStateLoss lets the swap run even after state is saved, at the cost of
            // losing it on restore.
            ft.replace(R.id.color_content, fragments).commitAllowingStateLoss()
            val titleColor = parent.findViewById<TextView>(R.id.titleColor)
            titleColor.setOnClickListener(TitleColorClickListener(parent, this))
            val titleCustomize = parent.findViewById<TextView>(R.id.titleCustomized)
            titleCustomize.setOnClickListener { updatePremiumUi(true) }
            val titleCustomizePremium = parent.findViewById<ImageView>(R.id.titleCustomizedPremium)
            titleCustomizePremium.setOnClickListener { updatePremiumUi(true) }
            val bgRadius = parent.findViewById<SeekBar>(R.id.radiusSeekBar)
            // Set before the listener is attached, so the starting value does not fire
            // onProgressChanged.
            bgRadius.progress = radiusPercent
            bgRadius.keyProgressIncrement = 1
            bgRadius.max = 100
            bgRadius.setTag("bgRadius")
            bgRadius.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Both item types store the 0..100 progress in lastTextBgRadiusValue; a
                    // TextItem uses it as corner radius, a WaterMarkSocialItem as background
                    // alpha.
                    if (bgType == FragmentBgList.MODE_TEXT) {
                        val callback = getActivity() as? EditorCallback
                        if (callback != null) {
                            val item = callback.getEditorController()?.getSelectedItem()
                            if (item is TextItem) {
                                AppSettings.lastTextBgRadiusValue = progress
                                item.bgRadius = progress
                                callback.getEditorController()?.invalidate()
                            }
                            if (item is WaterMarkSocialItem) {
                                AppSettings.lastTextBgRadiusValue = progress
                                item.setBackgroundAlpha(progress)
                                callback.getEditorController()?.invalidate()
                            }
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
    }


    /**
     * With a valid purchase it shows the intro dialog on first entry, otherwise it either signals
     * radiusChannel (forceSubscribe) or switches to the full picker; without one it shows the
     * trial dialog only when trial is true.
     */
    private fun updatePremiumUi(trial: Boolean = false, forceSubscribe: Boolean = false) {

        val premiumPayInfo = PremiumService.getIns().premiumPayInfo
        if (premiumPayInfo.isPurchased() && premiumPayInfo.isValid()) {
            // The flag is cleared before the dialog is shown, so the intro appears once.
            if (AppPreferences.getInstance().isColorPickerFirstTimeEnter()) {
                AppPreferences.getInstance().setColorPickerFirstTimeEnter(false)

                val builder = DialogTemplate02.Builder()
                    .setTitleRes(R.string.color_picker_customize_title)
                    .setContentRes(R.string.color_picker_customize_content)
                    .setImageRes(R.drawable.background_edit_dialogue)
                    .setCtaButton(R.string.resultpage_card_sky_cta,
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog?.dismiss()
                            // The flag is now false, so this call with default arguments goes
                            // straight to the full picker.
                            updatePremiumUi()

                        })
                    .setCtaBackgroundRes(R.drawable.premium_gradient_cta_bg_r2dp)
                    .setCancelListener(PremiumCancelListener())
                builder.show(childFragmentManager, "COLOR_PREMIUM")
                PremiumPlanLog.logOperation(
                    1.toByte(), 58.toByte(),
                    "", 99.toByte()
                )

            } else {
                // A value from colorChannel ends up here and keeps the current picker in place.
                if (forceSubscribe) {
                    radiusChannel.trySend(1)
                } else {
                    childFragmentManager.beginTransaction().replace(
                        R.id.color_content,
                        getFullColorFragment()
                    ).commitAllowingStateLoss()
                    // Highlights the customized tab in aqua and resets the color tab to white, the
                    // reverse of TitleColorClickListener.
                    rootView?.let {
                        val titleColorCustom =
                            it.findViewById<TextView>(R.id.titleCustomized)
                        titleColorCustom.setTextColor(it.context.resources.getColor(R.color.pg_aqua_300))
                        val titleColor = it.findViewById<TextView>(R.id.titleColor)
                        titleColor.setTextColor(it.context.resources.getColor(R.color.pg_white))

                    }

                }

            }
        } else {
            // Calls with default arguments, such as after subscribe success, do nothing while the
            // purchase is still not valid.
            if (trial) {
                showTrialDialog()
            }
        }
    }

    fun setBgType(bgType: Int) {
        this.bgType = bgType
    }

    private fun showTrialDialog() {
        val prefs = AppPreferences.getInstance()
        // Clearing the flag here means a user who buys later skips the intro dialog.
        prefs.setColorPickerFirstTimeEnter(false)
        val builder = DialogTemplate02.Builder()
            .setTitleRes(R.string.color_picker_customize_title)
            .setContentRes(R.string.color_picker_customize_content)
            .setImageRes(R.drawable.background_edit_dialogue)
            .setCtaButton(R.string.filtertrial_promote_cta, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    //Open Subscription
                    showSubscribeDialog()
                }
            })
            .setCtaBackgroundRes(R.drawable.premium_gradient_cta_bg_r2dp)
            .setCancelListener(TrialCancelListener())
        builder.show(childFragmentManager, "COLOR_PREMIUM")
        PremiumPlanLog.logOperation(
            1.toByte(),
            58.toByte(), "", 99.toByte()
        )

    }

    private fun showSubscribeDialog() {
        PremiumDialogManager.showPremiumDialog(
            58, 99, "com.pg.color.customized",
            object : PremiumDialogManager.PremiumDialogListener {

                // Runs again without trial, so a now-valid purchase opens the full picker.
                override fun OnSubScribeSuccess() {
                    updatePremiumUi()

                }

                override fun onDialogDismiss() {

                }
            }, false, childFragmentManager
        )
    }

    /**
     * Internal so TitleColorClickListener can put the same cached instance back.
     */
    internal fun getColorFragment(): CommonBaseFragment {
        if (!fragmentCache.containsKey(ColorPickerKind.SolidColorKind)) {
            val solidColorFragment = FragmentBgColor()
            solidColorFragment.mode = bgType
            solidColorFragment.colorChannel = colorChannel
            fragmentCache[ColorPickerKind.SolidColorKind] = solidColorFragment
            solidColorFragment.showAbsorption = fullColorEnabled
        }
        // The entry is present here because the branch above inserts it when missing.
        return fragmentCache[ColorPickerKind.SolidColorKind]!!
    }

    /**
     * The full-color fragment gets no mode, channel or flag from this fragment.
     */
    private fun getFullColorFragment(): CommonBaseFragment {
        if (!fragmentCache.containsKey(ColorPickerKind.FullColorKind)) {
            fragmentCache[ColorPickerKind.FullColorKind] = FullColorPickerFragment()
        }
        return fragmentCache[ColorPickerKind.FullColorKind]!!
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }


    override fun onResume() {
        super.onResume()
        AppLog.warn("onResume")
    }

    override fun onStart() {
        super.onStart()
    }


    override fun onPause() {
        super.onPause()
        AppLog.warn("onPause")
    }


    override fun onDestroy() {
        super.onDestroy()
        AppLog.warn("onDestroy")
        // Cancelling job ends the colorChannel loop and any pending purchase-state wait.
        job.cancel()
    }

    /**
     * The observer gets the continuation and a holder that points back to itself, so it can resume
     * the caller with the first state and then unregister.
     */
    private suspend fun getIABResultAsync(owner: LifecycleOwner): Deferred<IabPurchaseState?> =
        suspendFuncWrap(Dispatchers.Unconfined) { _, cont ->

            val holder = Ref.ObjectRef<Observer<IabPurchaseState?>>()
            holder.element = IabResultObserver(cont, holder)
            // LiveData.observe must be called on the main thread, so it runs in this fragment's
            // main context.
            launch(coroutineContext) {
                PurchaseStatusLiveData.getInstance().observe(owner, holder.element!!)
            }
        }

    /**
     * Read from the fragment arguments, default 0; gives the seek bar's starting position.
     */
    var radiusPercent by IntFragmentArg(0)

    /**
     * Read from the fragment arguments, default false; picks which header setupViews shows.
     */
    var showBgRadiusAdjust by BooleanFragmentArg(false)
}
