/*
 * Runs the watermark editing panel of a photo editor: four tabs, ORIGINAL, LOGO, NAME and SOCIAL,
 * each backed by a FragmentWaterMarkGridItemList whose taps arrive on gridItemChannel.
 * monitorClick routes those taps to builders that create watermark items and add them to the
 * host's photo view. onAttach has to run first, because it takes the activity-scoped view models
 * and the EditorCallback and Callback roles from the host activity. onCreateView then builds the
 * grids, wires the tabs and launches three loops that read channels in the fragment's MainScope,
 * which onDetach cancels. Premium status is checked on every tap, gated items open the premium
 * dialog instead of being added, and the delete controls act on the grid named by currentTabType.
 */
package com.bravonex.app.watermark.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.text.Layout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.bravonex.app.R
import com.bravonex.app.common.AppChannelUtils
import com.bravonex.app.common.AppConfig
import com.bravonex.app.iab.IabPurchaseState
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.infoc.gridplus.GridSaveInfo
import com.bravonex.app.prefs.PreferenceDelegate
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.createWatermarkItem as createInfoWatermarkItem
import com.bravonex.app.release.maxItemCount
import com.bravonex.app.release.EditorCallback
import com.bravonex.app.release.ItemType
import com.bravonex.app.release.MainProcessPremiumDialogActivity
import com.bravonex.app.release.ReloadListener
import com.bravonex.app.release.TextItem
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.attrib.AlphaItemAttrib
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.app.videoedit.VideoPlayer
import com.bravonex.app.watermark.createTextItem
import com.bravonex.app.watermark.config.HeaderItem
import com.bravonex.app.watermark.config.ImageItem
import com.bravonex.app.watermark.config.ItemBase
import com.bravonex.app.watermark.config.ResourceItem
import com.bravonex.app.watermark.config.ShapeItem
import com.bravonex.app.watermark.config.TemplateItem
import com.bravonex.app.watermark.config.WaterMarkItemType
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.watermark.mode.Alignment
import com.bravonex.app.watermark.mode.Mode
import com.bravonex.app.watermark.model.WaterMarkLogoItem
import com.bravonex.app.watermark.model.WaterMarkNameItem
import com.bravonex.app.watermark.model.WaterMarkOriginalItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.app.watermark.repo.WatermarkRepository
import com.bravonex.app.watermark.viewmodel.WaterMarkUIViewModel
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.iab.IabStateHolder
import com.bravonex.baselib.m.codes.CodeType
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.gridlog.WatermarkEvent
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.watermark.WatermarkInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Implements VideoPlayer with fixed answers and serves as its own CoroutineScope through scope, so
 * every plain launch in the class runs on the main dispatcher until onDetach cancels it; work that
 * must leave the main thread asks for Dispatchers.IO explicitly, as selectLogoWatermark does.
 */
class FragmentWatermark : CommonBaseFragment(), VideoPlayer, CoroutineScope {

    companion object {
        /**
         * Default request code for the premium dialog, kept when the arguments carry none.
         */
        private const val REQUEST_CODE_PURCHASE = 4096
        private const val ARG_KEY_REQUEST_CODE_PURCHASE = "arg_key_request_code_premium_purchase"

        /**
         * The request code goes into the arguments so it survives fragment recreation; onCreate
         * copies it into requestCode, which showPremiumDialog hands to the premium dialog
         * activity.
         */
        @JvmStatic
        fun newInstance(requestCode: Int) = FragmentWatermark().apply {
            val args = Bundle().also {
                it.putInt(ARG_KEY_REQUEST_CODE_PURCHASE, requestCode)
            }
            arguments = args
        }
    }

    /**
     * Implemented by the host activity and picked up in onAttach only if the activity implements
     * it; in this class only onDone is called, from both the close and the confirm button.
     */
    interface Callback {
        fun onRefresh()
        fun onInfoChanged(info: WatermarkInfo)
        fun onDone()
        fun onLogoAlphaFinished()
    }

    /**
     * Together with isPlaying and setPlayState this reports a player that is never prepared and
     * never playing, and ignores any requested play state.
     */
    override fun isPrepared(): Boolean {
        return false
    }

    override fun isPlaying(): Boolean {
        return false
    }

    override fun setPlayState(play: VideoPlayer.PlayState?) {

    }

    /**
     * Set in onAttach only when the context is a FragmentActivity; while it is null selectTab
     * returns false for every tab and createSocialItem returns null.
     */
    private var hostActivity: FragmentActivity? = null
    private var rootView: ViewGroup? = null
    /**
     * The last view that selectTab accepted as a tab; reapplySelection does nothing while it is
     * still null.
     */
    private var selectedView: View? = null
    /**
     * The host activity seen as EditorCallback; the add paths reach the photo view through its
     * editorController and stop early when this is null.
     */
    private var photoViewContainer: EditorCallback? = null
    /**
     * Fetched from the activity's ViewModel store, so the saved text, alpha and logo attributes it
     * holds outlive this fragment and are shared with anything else that asks the same activity.
     */
    internal var watermarkViewModel: WaterMarkViewModel? = null
    /**
     * Also activity-scoped; its eventChannel feeds monitorTextUpdate.
     */
    private var styleViewModel: WaterMarkUIViewModel? = null
    private var callback: Callback? = null

    /**
     * Refreshed by observePurchaseState; the click handlers ask IabUtils.isPremiumUser() directly
     * instead of reading premiumState or isPremium.
     */
    private var premiumState: IabPurchaseState? = null
    /**
     * The last premium status seen, kept so the observer can tell when it changes.
     */
    private var isPremium = false
    /**
     * Backs coroutineContext, so cancel() in onDetach stops the channel loops and any logo work
     * still running.
     */
    private val scope = MainScope()
    /**
     * Read-only preference defaulting to -1; only -1 opens the SOCIAL grid at startup, while any
     * other value shows no grid and highlights no tab here.
     */
    private val lastTabSelection: Int by PreferenceDelegate(FragmentWatermark::class.java, Int::class.java, -1)

    /**
     * One grid per tab, filled by initGridFragments on each onCreateView; the !! lookups in the
     * tab and delete handlers rely on all four keys being present, and NONE never has an entry.
     */
    internal val fragments = HashMap<WaterMarkItemType, FragmentWaterMarkGridItemList>()

    /**
     * Each tab view maps to itself; the keys are the set of tab views that selectTab recolours and
     * accepts.
     */
    private val viewPairs = HashMap<View, View>()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Changed by tab clicks and set to NONE in setupClickListeners; it picks the grid the delete
     * controls act on and the source number showPremiumDialog sends.
     */
    private var currentTabType: WaterMarkItemType = WaterMarkItemType.ORIGINAL

    /**
     * Each role is taken only if the activity implements it; a host that is not an EditorCallback
     * or a Callback leaves that field null, and the actions that need it do nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentActivity) {
            this.hostActivity = context
            watermarkViewModel = ViewModelProviders.of(context).get(WaterMarkViewModel::class.java)
            styleViewModel = ViewModelProviders.of(context).get(WaterMarkUIViewModel::class.java)
        }

        if (context is EditorCallback) {
            photoViewContainer = context
        }

        if (context is Callback) {
            this.callback = context
        }
    }

    /**
     * cancel() is the CoroutineScope extension, so it cancels the MainScope's job and with it
     * every coroutine this fragment launched.
     */
    override fun onDetach() {
        super.onDetach()
        cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * getInt already falls back to REQUEST_CODE_PURCHASE when the key is missing, and without any
     * arguments the field keeps that same default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.error("onCreate")
        val requestCode = arguments?.getInt(
            ARG_KEY_REQUEST_CODE_PURCHASE,
            REQUEST_CODE_PURCHASE
        )
        if (requestCode != null) {
            this@FragmentWatermark.requestCode = requestCode
        }
    }

    /**
     * Order matters: initGridFragments must fill fragments before setupClickListeners, whose
     * startup branch reads the SOCIAL grid with !!. The three monitor loops are launched last and
     * keep reading until the scope is cancelled.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.water_mark_main_editor_panel_layout, container, false)
        rootView = view as? ViewGroup

        observePurchaseState()
        initGridFragments()
        setupClickListeners()
        monitorDataReady()
        monitorClick()
        monitorTextUpdate()
        return rootView
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Re-sends Alignment.End to the grid of the current tab once a tab has been selected; with
     * currentTabType NONE no grid is found and nothing is sent.
     */
    fun reapplySelection() {
        if (selectedView != null) {
            notifyTabReselected(currentTabType)
        }
    }

    /**
     * Reads the state once, then observes it for the lifetime of the fragment's view.
     * resetPremiumState runs at start for a non-premium user and afterwards only when the status
     * drops from premium to non-premium, e.g. true then false, but not false then false.
     */
    private fun observePurchaseState() {
        premiumState = IabStateHolder.getState().value
        isPremium = IabUtils.isPremiumUser()

        if (!isPremium) {
            resetPremiumState()
        }

        IabStateHolder.getState().observe(viewLifecycleOwner, Observer { it ->
            premiumState = it
            if (isPremium != IabUtils.isPremiumUser()) {
                if (!IabUtils.isPremiumUser()) {
                    resetPremiumState()
                }
            }
            isPremium = IabUtils.isPremiumUser()
        }
        )
    }

    private fun resetPremiumState() {

    }

    /**
     * Reads style events until the channel closes or the scope is cancelled, and returns at once
     * when styleViewModel is null. An event whose second value matches NAME or SOCIAL makes that
     * grid save its items and then be offered Alignment.Start; events of any other type are
     * ignored.
     */
    private fun monitorTextUpdate() {
        launch {
            val channel = styleViewModel?.eventChannel ?: return@launch
            for (item in channel) {
                if (item.second.value == WaterMarkItemType.NAME.value) {
                    fragments[WaterMarkItemType.NAME]?.let {
                        it.saveItems()
                        // trySend drops the event instead of suspending if the grid's channel cannot
                        // take it.
                        it.actionChannel?.trySend(Alignment.Start)
                    }
                } else if (item.second.value == WaterMarkItemType.SOCIAL.value) {
                    fragments[WaterMarkItemType.SOCIAL]?.let {
                        it.saveItems()
                        it.actionChannel?.trySend(Alignment.Start)
                    }
                }
            }
        }
    }

    /**
     * Each ItemType that a grid sends on tabChannel refreshes the delete button for the
     * WaterMarkItemType with the same value; first throws NoSuchElementException if none matches.
     */
    private fun monitorDataReady() {
        launch {
            for (item in tabChannel) {
                updateDeleteButtonVisibility(WaterMarkItemType.values().first { it.value == item.value })
            }
        }
    }

    /**
     * Routes each tap by the runtime class of its ItemBase: ImageItem to logos, ResourceItem to
     * original watermarks or removal, ShapeItem to names, TemplateItem to social and HeaderItem
     * only to the premium prompt; null and other classes are ignored. The Int of the pair is never
     * read.
     */
    private fun monitorClick() {
        launch {
            for (item in gridItemChannel) {
                val itemInfo = item.second
                if (itemInfo is ImageItem) {
                    // logo 5000 stays usable without premium while the alpha watermark is enabled
                    val addWatermark = (itemInfo.getId() == 5000)
                    // Checked in order, so premium wins first; for example a non-premium tap on
                    // logo 5000 with alpha off falls through to the prompt, as does any other logo
                    // id without premium.
                    when {
                        IabUtils.isPremiumUser() -> processLogoItemClick(itemInfo)
                        addWatermark && WatermarkRepository.isAlphaEnabled() -> processLogoItemClick(
                            itemInfo
                        )
                        else -> showPremiumPrompt()
                    }
                } else if (itemInfo is ResourceItem) {
                    // id 999 removes the watermarks from the photo
                    if (itemInfo.getId() == 999) {
                        // After delWaterMarkItems, a non-premium user with alpha enabled gets an
                        // alpha watermark re-created from the current watermark info, switched to
                        // edit mode and brought to the front; invalidate then redraws whenever the
                        // editor controller exists.
                        photoViewContainer?.editorController?.let {
                            it.photoView.delWaterMarkItems()
                            if (WatermarkRepository.isAlphaEnabled() && !IabUtils.isPremiumUser()) {
                                photoViewContainer?.let { container ->
                                    val name = createInfoWatermarkItem(
                                        WatermarkRepository.currentWatermarkInfo(),
                                        com.bravonex.app.watermark.config.ItemType.Resource, "", container, AlphaItemAttrib()
                                    )
                                    name?.apply {
                                        this.setEditMode(true)
                                        it.photoView.addItem(this)
                                        it.photoView.bringItemToFront(this)
                                    }
                                }
                            }
                            it.photoView.invalidate()
                        }
                    } else {
                        // Any other resource id is added as an original watermark, with no premium
                        // check.
                        addOriginalWatermark(itemInfo)
                    }

                } else if (itemInfo is ShapeItem) {
                    // The shape passes when the user is premium or the shape's isPremium() returns
                    // true; for example a non-premium user tapping a shape whose isPremium() is
                    // false gets the prompt.
                    if (!(IabUtils.isPremiumUser() || itemInfo.isPremium())) {
                        showPremiumPrompt()
                    } else {
                        addTextWatermark(itemInfo)
                    }
                } else if (itemInfo is TemplateItem) {
                    // Templates pass for premium users or when WatermarkRepository allows the
                    // template's id without premium.
                    if (!(IabUtils.isPremiumUser()
                                || WatermarkRepository.isSocialIdAllowed(itemInfo.getId()))
                    ) {
                        showPremiumPrompt()
                    } else {
                        addSocialWatermark(itemInfo)
                    }
                } else if (itemInfo is HeaderItem) {
                    // A header tap by a premium user does nothing.
                    if (!IabUtils.isPremiumUser()) {
                        showPremiumPrompt()
                    }
                }
            }
        }
    }

    private fun showPremiumPrompt() {
        showPremiumDialog()
    }

    /**
     * Handed to each grid as clickEvents when it is shown. CONFLATED keeps only the newest unread
     * tap, so sends never suspend and a tap that arrives before the previous one is read replaces
     * it.
     */
    private val gridItemChannel = Channel<Pair<Int, ItemBase?>>(Channel.CONFLATED)

    /**
     * Creates all four grids up front. Each has its own rendezvous actionChannel, so every trySend
     * aimed at it succeeds only while the grid is suspended receiving and is otherwise dropped;
     * all four share tabChannel to send back the ItemType values that monitorDataReady reads.
     */
    private fun initGridFragments() {
        FragmentWaterMarkGridItemList.newInstance().let { it ->
            it.dataType = WaterMarkItemType.ORIGINAL.value
            it.actionChannel = Channel()
            it.materialChannel = tabChannel
            fragments[WaterMarkItemType.ORIGINAL] = it
        }
        FragmentWaterMarkGridItemList.newInstance().let { it ->
            it.dataType = WaterMarkItemType.LOGO.value
            it.actionChannel = Channel()
            it.materialChannel = tabChannel
            fragments[WaterMarkItemType.LOGO] = it
        }

        FragmentWaterMarkGridItemList.newInstance().let { it ->
            it.dataType = WaterMarkItemType.NAME.value
            it.actionChannel = Channel()
            it.materialChannel = tabChannel
            fragments[WaterMarkItemType.NAME] = it
        }

        FragmentWaterMarkGridItemList.newInstance().let { it ->
            it.dataType = WaterMarkItemType.SOCIAL.value
            it.actionChannel = Channel()
            it.materialChannel = tabChannel
            fragments[WaterMarkItemType.SOCIAL] = it
        }
    }

    /**
     * Overwritten in onCreate from the arguments and passed on by showPremiumDialog.
     */
    private var requestCode = REQUEST_CODE_PURCHASE

    /**
     * Rendezvous channel: a grid sending on it waits until monitorDataReady takes the value.
     */
    private var tabChannel = Channel<com.bravonex.app.watermark.config.ItemType>()

    /**
     * replace removes the grid that was in wmContent, so only one grid is attached at a time.
     * commitAllowingStateLoss lets a tab switch go through even after the state has been saved, in
     * which case the switch is not restored later.
     */
    private fun showGridFragment(fragment: FragmentWaterMarkGridItemList) {
        fragment.clickEvents = gridItemChannel
        childFragmentManager.beginTransaction()
            .replace(R.id.wmContent, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * There is no grid for NONE, so nothing is sent before a tab is chosen.
     */
    private fun notifyTabReselected(type: WaterMarkItemType) {
        fragments[type]?.let {
            it.actionChannel?.trySend(Alignment.End)
        }
    }

    /**
     * The tab views are registered in viewPairs before anything calls selectTab, since selectTab
     * only accepts registered views; then the click handlers, the startup tab and the bottom
     * buttons are set up.
     */
    private fun setupClickListeners() {
        rootView?.let { root ->
            root.findViewById<TextView>(R.id.wmOriginal).let {
                viewPairs[it] = it
            }
            root.findViewById<TextView>(R.id.wmLogo).let {
                viewPairs[it] = it
            }
            root.findViewById<TextView>(R.id.wmName).let {
                viewPairs[it] = it
            }
            root.findViewById<TextView>(R.id.wmSocial).let {
                viewPairs[it] = it
            }

            // The ORIGINAL tab's label is set in code, replacing whatever the layout gives it.
            root.findViewById<TextView>(R.id.wmOriginal).text = "PhotoGrid"

            root.findViewById<TextView>(R.id.wmOriginal).setOnClickListener {
                // selectTab returns false when the context or host is missing or the activity is
                // finishing, and then the tab stays as it was; otherwise the grid is shown,
                // currentTabType follows it and the delete button is refreshed for the new tab.
                if (selectTab(it)) {
                    showGridFragment(fragments[WaterMarkItemType.ORIGINAL]!!)
                    currentTabType = WaterMarkItemType.ORIGINAL
                    updateDeleteButtonVisibility(WaterMarkItemType.ORIGINAL)
                }
            }
            root.findViewById<TextView>(R.id.wmLogo).setOnClickListener {
                if (selectTab(it)) {
                    showGridFragment(fragments[WaterMarkItemType.LOGO]!!)
                    currentTabType = WaterMarkItemType.LOGO
                    updateDeleteButtonVisibility(WaterMarkItemType.LOGO)
                }
            }
            root.findViewById<TextView>(R.id.wmName).setOnClickListener {
                if (selectTab(it)) {
                    showGridFragment(fragments[WaterMarkItemType.NAME]!!)
                    currentTabType = WaterMarkItemType.NAME
                    updateDeleteButtonVisibility(WaterMarkItemType.NAME)
                }
            }
            root.findViewById<TextView>(R.id.wmSocial).setOnClickListener {
                if (selectTab(it)) {
                    showGridFragment(fragments[WaterMarkItemType.SOCIAL]!!)
                    currentTabType = WaterMarkItemType.SOCIAL
                    updateDeleteButtonVisibility(WaterMarkItemType.SOCIAL)
                }
            }

            // Neither startup branch changes this again, so currentTabType stays NONE until a tab
            // is tapped, even on the -1 path that shows the SOCIAL grid; meanwhile the delete
            // controls do nothing and showPremiumDialog uses its default source.
            currentTabType = WaterMarkItemType.NONE
            // With no saved tab, the SOCIAL grid is shown and highlighted, the ORIGINAL tab is
            // made visible, and a WatermarkEvent and a PremiumPlanLog entry are sent.
            when (lastTabSelection) {
                -1 -> {
                    WatermarkRepository.isAlphaEnabled()
                    showGridFragment(fragments[WaterMarkItemType.SOCIAL]!!)
                    updateDeleteButtonVisibility(WaterMarkItemType.SOCIAL)
                    root.findViewById<TextView>(R.id.wmOriginal).visibility = View.VISIBLE
                    selectTab(root.findViewById<TextView>(R.id.wmSocial))
                    WatermarkEvent(
                        GridSaveInfo.getEditType(activity, AppConfig.mode),
                        CodeType.Basic.code,
                        CodeType.Extended.code
                    ).report()
                    PremiumPlanLog.logOperationDefault(
                        1,
                        64,
                        "",
                        99,
                        AppChannelUtils.getChannel()
                    )
                }
                else -> {
                    WatermarkRepository.isAlphaEnabled()
                }
            }

            // Close and confirm both end editing through callback.onDone, and do nothing else when
            // callback is null; only close also reports a WatermarkEvent.
            root.findViewById<IconFontTextView>(R.id.wmClose).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    callback?.onDone()
                    WatermarkEvent(
                        GridSaveInfo.getEditType(activity, AppConfig.mode),
                        CodeType.Standard.code
                    ).report()
                }
            })
            root.findViewById<IconFontTextView>(R.id.wmConfirm).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    callback?.onDone()
                }
            })

            root.findViewById<ImageView>(R.id.wmDelete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // ORIGINAL has no delete mode.
                    if (currentTabType === WaterMarkItemType.ORIGINAL) return
                    enterDeleteMode()
                }
            })
            // Leaves delete mode for the current tab's grid.
            root.findViewById<TextView>(R.id.wmDeleteDone).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    exitDeleteMode()
                }
            })

            // swallows clicks while the logo is loading
            root.findViewById<ConstraintLayout>(R.id.wmLoadingLogo)
                .setOnClickListener { }
        }
    }

    /**
     * ORIGINAL and SOCIAL never show delete; LOGO follows hasDeletableLogo and NAME follows hasDeletableName.
     * Throws if no grid exists for itemType, including NONE.
     */
    internal fun updateDeleteButtonVisibility(itemType: WaterMarkItemType) {
        val fragment = fragments[itemType]!!
        // Before the view exists rootView is null and nothing changes, though the fragments lookup
        // above still runs first.
        rootView?.let { root ->
            when (itemType) {
                WaterMarkItemType.ORIGINAL -> {
                    root.findViewById<ImageView>(R.id.wmDelete)?.visibility = View.INVISIBLE
                }
                WaterMarkItemType.LOGO -> {
                    root.findViewById<ImageView>(R.id.wmDelete)?.visibility =
                        if (fragment.hasDeletableLogo) View.VISIBLE else View.INVISIBLE
                }
                WaterMarkItemType.NAME -> {
                    root.findViewById<ImageView>(R.id.wmDelete)?.visibility =
                        if (fragment.hasDeletableName) View.VISIBLE else View.INVISIBLE
                }
                WaterMarkItemType.SOCIAL -> {
                    root.findViewById<ImageView>(R.id.wmDelete)?.visibility = View.INVISIBLE
                }
                else -> {
                }
            }
        }
    }

    /**
     * Selects every item in the current grid and shows wmDeleteDone; exitDeleteMode undoes both.
     * SOCIAL is handled even though updateDeleteButtonVisibility keeps its delete button
     * invisible, and NONE or ORIGINAL do nothing. requireView throws if the fragment has no view.
     */
    private fun enterDeleteMode() {
        when (currentTabType) {
            WaterMarkItemType.LOGO -> {
                val fragment = fragments[WaterMarkItemType.LOGO]!!
                fragment.selectAll()
                requireView().findViewById<TextView>(R.id.wmDeleteDone).visibility = View.VISIBLE
            }
            WaterMarkItemType.NAME -> {
                val fragment = fragments[WaterMarkItemType.NAME]!!
                fragment.selectAll()
                requireView().findViewById<TextView>(R.id.wmDeleteDone).visibility = View.VISIBLE
            }
            WaterMarkItemType.SOCIAL -> {
                val fragment = fragments[WaterMarkItemType.SOCIAL]!!
                fragment.selectAll()
                requireView().findViewById<TextView>(R.id.wmDeleteDone).visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * Mirror of enterDeleteMode: deselects all in the current grid and sets wmDeleteDone to GONE,
     * so it also leaves the layout.
     */
    private fun exitDeleteMode() {
        when (currentTabType) {
            WaterMarkItemType.LOGO -> {
                val fragment = fragments[WaterMarkItemType.LOGO]!!
                fragment.deselectAll()
                requireView().findViewById<TextView>(R.id.wmDeleteDone).visibility = View.GONE
            }
            WaterMarkItemType.NAME -> {
                val fragment = fragments[WaterMarkItemType.NAME]!!
                fragment.deselectAll()
                requireView().findViewById<TextView>(R.id.wmDeleteDone).visibility = View.GONE
            }
            WaterMarkItemType.SOCIAL -> {
                val fragment = fragments[WaterMarkItemType.SOCIAL]!!
                fragment.deselectAll()
                requireView().findViewById<TextView>(R.id.wmDeleteDone).visibility = View.GONE
            }
            else -> {
            }
        }
    }

    /**
     * Colours tab aqua and every other registered tab white, and returns true only if tab is
     * registered; an unregistered view still turns all tabs white and returns false. A missing
     * context or host, or a finishing activity, changes nothing and returns false.
     */
    private fun selectTab(tab: View): Boolean {
        var found = false
        if (context != null) {
            val host = hostActivity
            if (host != null) {
                if (host.isFinishing) {
                    return false
                }
                for (entry in viewPairs) {
                    if (entry.key === tab) {
                        found = true
                        selectedView = tab
                    }
                    val key = entry.key
                    if (key is TextView) {
                        if (key === tab) {
                            key.setTextColor(context!!.resources.getColor(R.color.pg_aqua_300))
                            continue
                        }
                        key.setTextColor(context!!.resources.getColor(R.color.pg_white))
                    }
                }
            }
        }
        return found
    }

    /**
     * Wraps the message, prefixed with logError=>, in a Throwable and hands it to
     * CrashlyticsUtils.logException; nothing is thrown to the caller.
     */
    internal fun logError(log: String) {
        CrashlyticsUtils.logException(Throwable("logError=>$log"))
    }

    /**
     * Adds only while the photo view holds fewer watermark items than
     * maxItemCount (BaseItemUtils), for example 2 of 3 adds and 3 of 3 shows the limit toast. A
     * null item or a missing photo view does nothing.
     */
    private fun addItemToPhotoView(item: ReloadListener?) {
        if (item == null) return
        val photoView = photoViewContainer?.editorController ?: return
        val resCount = photoView.getItemsCount(ItemType.ItemTypes)
        if (resCount < maxItemCount) {
            // Items that are not a BaseItem are not added, yet the premium role flag below is
            // still set.
            if (item is BaseItem) {
                photoView.addItem(item)
                // The add happens on the caller's thread, while bringing to front and redrawing
                // are launched on Main, which matters when applyLogoWatermark calls this from the
                // IO dispatcher.
                launch(Dispatchers.Main) {
                    photoView.photoView.bringItemToFront(item)
                    photoView.photoView.invalidate()
                }
            }
            AppPreferences.getInstance().setPremiumRoleState(true)
        } else {
            // The toast goes through runOnUiThread because this can run on the IO dispatcher;
            // without a host activity no toast is shown.
            hostActivity?.let {
                it.runOnUiThread {
                    Toast.makeText(
                        context, R.string.watermark_max_limit,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }
    }

    /**
     * The text comes from the saved name attribute, then falls back to the shape's name. Empty
     * text asks the host for the name first (processNameItemClick), which then adds the item.
     */
    private fun addTextWatermark(prop: ShapeItem) {
        // The stored text attribute is read here for the text and again below for the style; for
        // example a stored attribute whose name is empty falls back to the shape name.
        val nameAttrib = watermarkViewModel?.getTextAttrib(prop.getId())
        var strText: String? = nameAttrib?.name ?: ""
        if (strText.isNullOrEmpty()) {
            strText = prop.getName()
        }

        if (strText.isNullOrEmpty()) {
            if (photoViewContainer != null) {
                launch {
                    processNameItemClick(photoViewContainer!!, this@FragmentWatermark, prop)
                }
            }
        } else {
            val item = createNameItem(prop, strText)
            if (item != null) {
                // The view model's saver client for this id and type becomes the item's attribute
                // listener, and the item's textAttrib is registered under the same key.
                item.watermarkText = strText
                item.setAttribListener(watermarkViewModel?.getWaterMarkItemSaverClient(prop.getId(), prop.getType().value))
                item.textAttrib?.apply {
                    watermarkViewModel?.setWaterMarkItemSaverClient(prop.getId(), prop.getType().value, this)
                }
                item.applyText(strText)
                item.refreshLayout()
                // With a stored attribute, a custom style is applied and its text size becomes the
                // scale, e.g. textSize 30 over a base text size of 60 gives 0.5; otherwise default
                // TextAttrib values are applied. Without any stored attribute only refreshStyle
                // runs.
                val attrib = watermarkViewModel?.getTextAttrib(prop.getId())
                if (attrib != null) {
                    if (attrib.hasCustomStyle()) {
                        item.applyAttrib(context!!, attrib, false, false, true)
                        item.setScale(attrib.textSize / item.getBaseTextSize())
                    } else {
                        val defaultAttrib = TextAttrib()
                        item.applyAttrib(context!!, defaultAttrib, false, false, true)
                        // Without a custom style the scale is 0.5.
                        item.setScale(0.5f)
                    }
                    item.refreshStyle()
                } else {
                    item.refreshStyle()
                }
                // The special name type is multi-line (its brand goes on a new line) and centered.
                if (prop.isSpecial()) {
                    item.setMultiLine()
                }
                if (prop.isSpecial()) {
                    item.setAlignment(Layout.Alignment.ALIGN_CENTER)
                }
                // Centres the finished item and adds it, subject to the item limit.
                attachNameItem(prop, item)
            } else {
                logError("createWaterMarkText fail 2")
            }
        }
    }

    /**
     * Returns null without a context or without a photo view container, because the let result is
     * the return value. Its settled scale becomes defaultScale; attachNameItem centres it in the
     * photo view.
     */
    internal fun createNameItem(info: ShapeItem, text: String = "", scale: Float? = null): WaterMarkNameItem? {
        return if (context == null) {
            null
        } else {
            val item = WaterMarkNameItem(hostActivity, WatermarkItem(context!!))
            // The panel height is 0 until wmRoot has been laid out.
            val height = rootView?.findViewById<ConstraintLayout>(R.id.wmRoot)?.height ?: 0
            item.setPanelHeight(height)
            item.setWatermarkInfo(WatermarkInfo(info.getId(), 0, 0, info.getScale()))
            photoViewContainer?.let {
                // Parent size is read from the editor's layout params rather than its measured
                // size.
                item.setParentWidth(it.editorController.layoutParams.width)
                item.setParentHeight(it.editorController.layoutParams.height)
                // Falls back to the default system typeface when the item has none.
                if (item.typeface == null) {
                    item.setFont(Typeface.DEFAULT, true, "system_default")
                }
                // A given scale is applied before the text, so the layout and bounds below are
                // computed with it; addTextWatermark passes none and scales afterwards.
                scale?.let { value ->
                    item.setScale(value)
                }
                item.updateText(text)
                item.moveTo(item.getCenterX(), item.getCenterY())
                item.updateLayout()
                item.updateBounds()
                item.baseScale = item.scale
                item
            }
        }
    }

    /**
     * Builds a social item around an empty text item sized to the editor, with the template's icon
     * and scale; text, opacity and style are filled in by addSocialWatermark. Both null checks
     * return null, and the caller then logs and stops.
     */
    internal fun createSocialItem(info: TemplateItem): WaterMarkSocialItem? {
        if (photoViewContainer == null || hostActivity == null) return null
        val text = createTextItem(
            context!!,
            "",
            photoViewContainer!!.editorController.layoutParams.width,
            photoViewContainer!!.editorController.layoutParams.height
        )
        val item = WaterMarkSocialItem(hostActivity!!, text)
        val height = rootView?.findViewById<ConstraintLayout>(R.id.wmRoot)?.height ?: 0
        item.setPanelHeight(height)
        item.iconResId = info.getRedId()
        // getRedId() fills both resource slots of the WatermarkInfo.
        item.setInfo(WatermarkInfo(info.getId(), info.getRedId(), info.getRedId(), info.getScale()))
        if (photoViewContainer != null) {
            item.setParentWidth(photoViewContainer!!.editorController.layoutParams.width)
            item.setParentHeight(photoViewContainer!!.editorController.layoutParams.height)
        } else {
            return null
        }
        return item
    }

    /**
     * Reads any stored alpha attribute for this id; when the new item's listener is an
     * AlphaItemAttrib it is registered with the view model under this id and type. also passes the
     * result on even when it is null, and addItemToPhotoView ignores null.
     */
    private fun addOriginalWatermark(info: ResourceItem) {
        photoViewContainer?.let {
            val attr = watermarkViewModel?.getTextAlphaAttrib(info.getId())
            createWatermarkItem(info, WaterMarkItemType.ORIGINAL, it, attr)?.apply {
                listener?.let { attrib ->
                    if (attrib is AlphaItemAttrib) {
                        watermarkViewModel?.setWaterMarkItemAlphaSaverClient(info.getId(), info.getType().value, attrib)
                    }
                }
            }.also(::addItemToPhotoView)
        }
    }

    /**
     * The text comes from the saved text attribute, then the template name, the same order as
     * addTextWatermark; with neither, processSocialItemClick asks for the name first. Opacity
     * defaults to 255 when nothing is stored.
     */
    private fun addSocialWatermark(info: TemplateItem) {
        val textAttrib = watermarkViewModel?.getSocialAttrib(info.getId())
        var strText: String? = textAttrib?.name ?: ""
        if (strText.isNullOrEmpty()) {
            strText = info.getName()
        }

        if (strText.isNullOrEmpty()) {
            if (photoViewContainer != null) {
                launch {
                    processSocialItemClick(photoViewContainer!!, this@FragmentWatermark, info)
                }
            }
        } else {
            createSocialItem(info).also { item ->
                if (item != null) {
                    item.customText = strText
                    item.updateText(item.customText)
                    val attr = watermarkViewModel?.getSocialAttrib(info.getId())
                    item.setOpacity(attr?.opacity ?: 255)
                    attr?.let { attrib ->
                        item.applyAttrib(context!!, attrib, false, false, true)
                    }
                    item.applyWatermarkFull(true, info.getId(), null, null, null)
                    item.textStyle = watermarkViewModel
                    // Registered after the stored style has been applied to the item.
                    watermarkViewModel?.setWaterMarkItemSaverClient(info.getId(), info.getType().value, item.getTextAttrib())
                    attachSocialItem(info, item)
                } else {
                    logError("createWaterMarkSocial fail 2")
                }
            }
        }
    }

    internal suspend fun loadTextItemLayout(textItem: TextItem): Deferred<Mode> {
        // Turns the container's callback-based loadItem into a Deferred<Mode> in this scope's
        // context. The cast to EditableTextItem throws if textItem is not one, and without a
        // container loadItem is not called.
        return suspendFuncWrap<Mode>(coroutineContext) { _, cont ->
            photoViewContainer?.loadItem(textItem as EditableTextItem, cont, false, ItemType.ItemTypes)
        }
    }

    /**
     * Remembers which logo asked the host for an image, so selectLogoWatermark can apply the
     * returned path to it; it is not cleared afterwards.
     */
    private var selectedLogoItem: ImageItem? = null

    /**
     * Tries three sources in order: an existing file at the stored path, then a bundled resource
     * that is decoded and saved to a file first, and otherwise a request to the host for an image,
     * which comes back through selectLogoWatermark. The decode and save run in a coroutine on the
     * main dispatcher.
     */
    private fun processLogoItemClick(logoItem: ImageItem) {
        if (logoItem.getImagePath().isNotEmpty() && File(logoItem.getImagePath()).exists()) {
            launch {
                applyLogoWatermark(logoItem, logoItem.getImagePath(), false)
            }
        } else if (logoItem.getLocalResId() != 0) {
            launch {
                val context = TheApplication.getAppContext()
                val bitmap = BitmapFactory.decodeResource(context.resources, logoItem.getLocalResId())
                bitmap?.also {
                    logoItem.setImagePath(WaterMarkViewModel.saveBitmap(logoItem.getId(), it))
                    // Applied only when saveBitmap produced a path; otherwise the tap has no
                    // effect.
                    if (!TextUtils.isEmpty(logoItem.getImagePath())) {
                        applyLogoWatermark(logoItem, logoItem.getImagePath(), false)
                    }
                }
            }
        } else {
            photoViewContainer?.let {
                selectedLogoItem = logoItem
                it.requestLogoImage()
            }
        }
    }

    /**
     * Shows the loading overlay, which swallows clicks, runs applyLogoWatermark on IO and hides
     * the overlay on Main after it finishes. It uses selectedLogoItem, so with none set the
     * overlay only appears briefly.
     */
    fun selectLogoWatermark(imagePath: String) {
        rootView?.findViewById<ConstraintLayout>(R.id.wmLoadingLogo)?.visibility = View.VISIBLE
        rootView?.findViewById<ConstraintLayout>(R.id.wmLoadingLogo)
            ?.setOnClickListener { }
        launch(Dispatchers.Main) {
            async(Dispatchers.IO) {
                applyLogoWatermark(selectedLogoItem, imagePath, true)
            }.await()
            rootView?.findViewById<ConstraintLayout>(R.id.wmLoadingLogo)?.visibility = View.GONE
        }
    }

    /**
     * async is true only on the picked-image path from selectLogoWatermark. There the loaded
     * bitmap is saved under the logo id, the LOGO grid saves its items and is offered
     * Alignment.Start, and the delete button is refreshed on Main before the item is added. Stored
     * alpha, or 255, becomes the logo opacity.
     */
    internal suspend fun applyLogoWatermark(logoItem: ImageItem?, path: String, async: Boolean) {
        if (logoItem == null) return
        val container = photoViewContainer ?: return
        logoItem.setImagePath(path)
        val attr = watermarkViewModel?.getLogoAlphaAttrib(logoItem.getId())
        // A Gson round trip copies the stored alpha attribute into a new WatermarkAttrib with the
        // fields both types share.
        val ref = attr?.let {
            val gson = Gson()
            gson.fromJson(gson.toJson(it), WatermarkAttrib::class.java)
        }
        val item = createWatermarkItem(logoItem, WaterMarkItemType.LOGO, container, ref, async)
        item?.listener?.let { attrib ->
            if (attrib is AlphaItemAttrib) {
                watermarkViewModel?.setWaterMarkItemAlphaSaverClient(logoItem.getId(), logoItem.getType().value, attrib)
            }
        }

        // The cast holds because createWatermarkItem builds LOGO items as WaterMarkLogoItem.
        item?.let {
            val opacity = attr?.alphaValue ?: 255
            (it as WaterMarkLogoItem).setLogoOpacity(opacity)
        }

        if (async) {
            item?.bitmap?.let {
                // A failed save stores an empty path.
                logoItem.setImagePath(WaterMarkViewModel.saveBitmap(logoItem.getId(), it) ?: "")
                fragments[WaterMarkItemType.LOGO]?.apply {
                    saveItems()
                    actionChannel?.trySend(Alignment.Start)
                }
            }
            withContext(Dispatchers.Main) {
                updateDeleteButtonVisibility(WaterMarkItemType.LOGO)
            }
        }
        addItemToPhotoView(item)
    }

    /**
     * Returns without adding when the shape or the container is missing.
     */
    internal fun attachNameItem(shape: ShapeItem?, item: WaterMarkNameItem) {
        if (shape == null || photoViewContainer == null) return
        // Centred once its text and style have given it its size (its own centre is 0, 0).
        item.moveTo(item.getParentWidth() / 2f, item.getParentHeight() / 2f)
        addItemToPhotoView(item)
    }

    /**
     * Only checks that both are present, then adds the item as built, subject to the item limit.
     */
    internal fun attachSocialItem(info: TemplateItem?, item: WaterMarkSocialItem) {
        if (info == null || photoViewContainer == null) return
        addItemToPhotoView(item)
    }

    /**
     * Any type other than LOGO builds a WaterMarkOriginalItem and needs a ResourceItem; LOGO
     * builds a WaterMarkLogoItem and needs an ImageItem; a mismatch returns null. Each built item
     * then gets the panel height, the editor's layout-param size and applyWatermarkFull with its
     * id.
     */
    private fun createWatermarkItem(
        info: ItemBase,
        type: WaterMarkItemType,
        container: EditorCallback,
        localAttrib: WatermarkAttrib? = null,
        async: Boolean = false
    ): WatermarkItem? {
        var watermarkId = 0
        val item: WatermarkItem? = if (type == WaterMarkItemType.ORIGINAL) {
            if (info is ResourceItem) {
                watermarkId = info.getId()
                WatermarkInfo(info.getId(), info.getRedId(), info.getThumbResId(), info.getScale()).let {
                    WaterMarkOriginalItem(TheApplication.getAppContext()).apply {
                        setInfo(it)
                    }
                }
            } else {
                null
            }
        } else if (type == WaterMarkItemType.LOGO) {
            if (info is ImageItem) {
                watermarkId = info.getId()
                // Logos use this fixed scale value rather than one taken from the item.
                WatermarkInfo(watermarkId, 0, 0, 0.19444f).let {
                    WaterMarkLogoItem(TheApplication.getAppContext()).apply {
                        setImagePath(info.getImagePath(), async)
                        setInfo(it)
                    }
                }
            } else {
                null
            }
        } else {
            if (info is ResourceItem) {
                watermarkId = info.getId()
                WatermarkInfo(info.getId(), info.getRedId(), info.getThumbResId(), info.getScale()).let {
                    WaterMarkOriginalItem(TheApplication.getAppContext()).apply {
                        setInfo(it)
                    }
                }
            } else {
                null
            }
        }
        item?.let {
            val hostHeight = rootView?.findViewById<ConstraintLayout>(R.id.wmRoot)?.height ?: 0
            it.setPanelHeight(hostHeight)
            it.setParentWidth(container.editorController.layoutParams.width)
            it.setParentHeight(container.editorController.layoutParams.height)
            it.applyWatermarkFull(true, watermarkId, null, null, null)
        }
        return item
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The source is 45 on LOGO, 36 on NAME and 64 otherwise, including NONE at startup, and is
     * passed as a byte; nothing opens while isUnavailable is true.
     */
    private fun showPremiumDialog() {
        val source = when (this@FragmentWatermark.currentTabType) {
            WaterMarkItemType.LOGO -> {
                45
            }
            WaterMarkItemType.NAME -> {
                36
            }
            else -> {
                64
            }
        }
        if (!isUnavailable) {
            MainProcessPremiumDialogActivity.start(
                activity,
                requestCode, source.toByte(), 99, "com.pg.watermark", false
            )
        }
    }
}
