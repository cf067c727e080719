/*
 * Shows text template choices in a RecyclerView under a recent-history tab, a style tab and an
 * image-text tab, and applies a tapped entry to the editor's photo view. Rows send (type, item,
 * position) triples through a rendezvous channel to one coroutine started in onCreate. That
 * coroutine dispatches on the type to restyle or add a text item, wrap text in an image-text item,
 * or install a whole template package once its fonts are present. Font ids go through a second,
 * buffered channel to a loop that downloads missing font archives one at a time and then redraws
 * the list. A latch lets the history loader wait for the premium font list query, and companion
 * fields such as scrollOffset, pendingFonts and the template id sets are shared by every instance.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.bravonex.app.R
import com.bravonex.app.common.AppChannelUtils
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.font.FontListViewModel
import com.bravonex.app.release.gridtemplate.config.AnchorType
import com.bravonex.app.release.gridtemplate.config.RenderSettings
import com.bravonex.app.release.gridtemplate.config.TemplateItem
import com.bravonex.app.release.gridtemplate.config.TextFontData
import com.bravonex.app.release.gridtemplate.config.DefaultTemplateItem
import com.bravonex.app.release.gridtemplate.config.UniqueEntity
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.app.release.text.ImageTextItem
import com.bravonex.app.release.text.TextItemView
import com.bravonex.app.release.text.TextModeConstants
import com.bravonex.app.release.text.TextTemplateViewModel
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.gridlog.TemplateDetailEvent
import com.bravonex.baselib.gridlog.TextEvent
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.resources.ResourceLockUtils
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.RemoteConfig
import com.bravonex.baselib.watermark.WatermarkInfo
import com.bravonex.app.utils.suspendFuncWrap
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import androidx.recyclerview.widget.GridLayoutManager
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.bravonex.app.release.gridtemplate.config.GridCell
import com.bravonex.app.release.gridtemplate.config.TextTemplatePackage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.SendChannel
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/**
 * Delegating CoroutineScope to MainScope puts every launch here on the main dispatcher. The
 * cancel() in onDestroy is what stops the click loop and the font download loop, which otherwise
 * iterate their channels for as long as the fragment exists.
 */
class FragmentTextTemplate: CommonBaseFragment(), CoroutineScope by MainScope() {
    // Rendezvous channel(capacity = 0): each click event is handed over only when the consumer takes it
    private val addTextChannel =
        Channel<Triple<Int/* typeId */, UniqueEntity/* unique item */, Int/* position */>>(
            Channel.RENDEZVOUS
        )
    /**
     * Created in onCreate, before onCreateView attaches it to the list; tab listeners and loaders
     * replace its items and then call notifyDataSetChanged themselves.
     */
    internal var adapter:TextTemplateAdapter?=null
    private var fromTextEdit=false
    private var rootView: View?=null
    /**
     * Set in onAttach, which runs before onCreate, so the adapter built in onCreate receives it
     * whenever the host is a FragmentActivity; it stays null otherwise and every font lookup then
     * yields null.
     */
    private var fontViewModel: FontListViewModel? = null
    //text template视图的tab集合,用来控制tab的颜色
    private val tabViews = hashMapOf<Int, TextView>()
    /**
     * Tab constant to the tag string passed to showTextPanel; the strings match the ones parsed
     * from SELECTED_STYLE_TAB in onCreate.
     */
    private val tabTags = hashMapOf<Int, String>()
    private var jumpToRecent=false
    /**
     * Replaced by the premium font query; it keeps its previous value if the query throws, and
     * becomes null when fontViewModel is null.
     */
    private var fontList: List<FontResourceInfo>? = arrayListOf()
    /**
     * Counted down once, by loadPremiumFontList, and not reset afterwards, so after the first
     * countdown later awaits in loadTextHistory return at once.
     */
    private var fontLatch = CountDownLatch(1)
    /**
     * Font names known to be on the device; filled lazily in addTemplatePackage, extended one name
     * at a time by loadFontForItem, and rebuilt from FontManager by FontDownloadCallback.
     */
    var installedFonts : List<String>?= null
    /**
     * Number of package font downloads started and not yet counted back; FontDownloadCallback
     * applies the package only when it returns to zero.
     */
    var pendingCount: Int = 0
    /**
     * Holds up to 100 font ids. Senders use trySend, so they never suspend; once 100 ids are
     * queued behind a busy download, further ids are dropped rather than waited on.
     */
    internal val fontChannel=Channel<String>(100)
    private var downloadJob: Job? = null
    /**
     * Keyed by font file name while its archive is downloading; a request for a name already in
     * the map is only logged.
     */
    private val downloadingFonts = hashMapOf<String, Int>()

    /**
     * Set from the FROM_SOURCE argument, which defaults to 2 when absent; only the value 1 makes
     * the add methods refresh the canvas and reopen the text panel.
     */
    var fromSource: Byte = 1
        private set
    /**
     * Uuid of the last chosen style or image entry; copied into adapter.selectedUid so the
     * matching row shows its selected mark.
     */
    internal var selectedItemUid = ""
    /**
     * -1 means no tab was named; setupViews then falls through to the style tab.
     */
    private var selectedTab: Int = -1

    /**
     * Reads the launch arguments, picks the starting tab and starts the click loop; the view does
     * not exist yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = TextTemplateAdapter(addTextChannel,fontViewModel,fontChannel)
        val args = arguments
        fromTextEdit = args?.getBoolean("from_text_edit_fragment", false) ?: false
        jumpToRecent = args?.getBoolean("TEXT_JUMP_RECENT", false) ?: false
        fromSource = args?.getByte("FROM_SOURCE", 2) ?: 2
        selectedItemUid = args?.getString("SELECTED_STYLE_ITEM_UID", "") ?: ""
        // An unknown or missing tag leaves selectedTab at -1. "STYLE2" maps to TAB_STYLE2, which
        // setupViews has no branch for, so both cases end in its default style branch.
        when (args?.getString("SELECTED_STYLE_TAB", "") ?: "") {
            "STYLE1" -> selectedTab = TAB_STYLE1
            "STYLE2" -> selectedTab = TAB_STYLE2
            "IMAGE_TEXT" -> selectedTab = TAB_IMAGE_TEXT
            "RECENT" -> selectedTab = TAB_RECENT
        }

        // Remote mode 1 overrides any tab named in the arguments with the image-text tab, unless
        // the fragment was opened to jump to the recent list.
        if (!jumpToRecent && RemoteConfig.textTemplateDefaultMode == 1) {
            selectedTab = TAB_IMAGE_TEXT
        }

        // Started here rather than in onCreateView, so one click loop serves the fragment across
        // view recreations until onDestroy cancels the scope.
        monitorClick()
    }

    /**
     * The view model comes from the activity's ViewModel store, so it is the same instance for
     * every fragment of that activity that asks the same way.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            if(it is FragmentActivity){
                fontViewModel= ViewModelProviders.of(it).get(FontListViewModel::class.java)
            }
        }
    }

    /**
     * Cancelling in onDestroy rather than onDestroyView lets loaders and the download loop keep
     * running while only the view is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    /**
     * Builds the view, then starts the premium font query and the font download loop.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Clearing the set makes each template package log its show event once more for this new
        // view.
        renderedTemplateIds.clear()
        TemplateDetailEvent.logShow(3, "0")

        rootView= inflater.inflate(R.layout.fragment_text_template,container,false)

        // setupViews may launch loadTextHistory before loadPremiumFontList runs; that is harmless
        // because the history loader waits on fontLatch.
        setupViews()

        loadPremiumFontList()

        // A new download loop starts each time the view is created and reads the same fontChannel
        // as any earlier loop that is still running.
        monitorDownloadFont()

        return rootView
    }

    /**
     * Any exception, including the one context!! throws when the fragment is detached, is
     * swallowed, so the latch below is always released.
     */
    private fun loadPremiumFontList() {
        launch {
            try {
                fontList = fontViewModel?.queryFontListCo(context!!,"fontlist")
            } catch (err: Exception) {
            }

            // release the history loader whether the query succeeded or not
            fontLatch.countDown()

        }
    }

    /**
     * Reads font ids until the scope is cancelled. It downloads only when the id resolves to font
     * info, the file under the fonts folder is missing and the network is up. Each download is
     * awaited before the next id is taken, so downloads run one at a time.
     */
    private fun monitorDownloadFont() {
        downloadJob = launch {
            for (fontId in fontChannel) {
                AppLog.verbose("DownloadFont channel: $fontId")
                val info=fontViewModel?.getFontResourceInfo(fontId)
                val localPath = info?.let {
                    // For a font file named "a.ttf" the path is the base dir plus "/.Fonts/a.ttf";
                    // unknown ids give an empty path.
                    StoragePaths.getBaseDir() + "/.Fonts/" + it.fileName
                } ?: ""
                if (info != null && !File(localPath).exists() && NetworkUtils.isNetworkAvailable()) {
                    if (downloadingFonts.containsKey(info.fileName)) {
                        AppLog.verbose("DownloadFont channel $fontId downloading...")
                    } else {
                        downloadingFonts[info.fileName] = 1

                        AppLog.verbose("DownloadFont channel start download: $fontId")
                        // Whatever code the download resumes with (0 ok, 1 timeout, 2 other), the
                        // list is redrawn and the name leaves the map, so a failed font can be
                        // requested again.
                        downloadFont(info).await()
                        adapter?.notifyDataSetChanged()
                        downloadingFonts.remove(info.fileName)

                        AppLog.verbose("DownloadFont channel done: $fontId")
                    }
                }
            }
        }
    }

    /**
     * Decorations are gathered first and removed afterwards, because removing by index while
     * counting up would shift later ones down and skip them. With two decorations, removing index
     * 0 would leave index 1 empty. It reads through getView(), so it finds nothing before
     * onCreateView has returned.
     */
    internal fun removeItemDecorations() {
        val removeItems = arrayListOf<RecyclerView.ItemDecoration>()
        val itemCount = getView()?.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)?.itemDecorationCount ?:0
        for (i in 0 until itemCount) {
            getView()?.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)?.getItemDecorationAt(i)?.let {
                removeItems.add(it)
            }
        }
        for (item in removeItems) {
            getView()?.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)?.removeItemDecoration(item)
        }
    }

    /**
     * Wires the tab listeners and scroll tracking, attaches the adapter, registers the tab views
     * and tags, and then loads the starting tab.
     */
    fun setupViews() {
        rootView?.apply {
            val tabImageText = findViewById<TextView>(R.id.tabImageText)
            val logoPremium = findViewById<View>(R.id.logoPremium)
            val tabRecentText = findViewById<TextView>(R.id.tabRecentText)
            val tabStyleText = findViewById<TextView>(R.id.tabStyleText)
            val textTemplateRecyclerView = findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
            // One listener instance serves both the image-text tab and the PRO logo, so both
            // switch to the image-text grid.
            val listener = TemplateTabClickListener(this,this@FragmentTextTemplate)
            // Image Text tab
            tabImageText?.setOnClickListener(listener)

            // PRO按钮
            logoPremium?.setOnClickListener(listener)

            // Recent tab
            tabRecentText?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    highlightTab(TAB_RECENT)

                    loadTextHistory()

                    adapter?.selectedUid = selectedItemUid

                    TextEvent.logAct(3, 13, fromSource)
                }
            })

            // Style tab
            tabStyleText?.setOnClickListener(SecondTemplateTabClickListener(this,this@FragmentTextTemplate))

            // Keeps the companion scrollOffset current so a later view can scroll back to the same
            // point.
            textTemplateRecyclerView?.addOnScrollListener(ScrollOffsetListener())

            // A one-shot listener: it removes itself first so it runs for the first layout only,
            // then scrolls by the saved offset and zeroes it. Because scrollOffset lives in the
            // companion, this restores the position left by an earlier view.
            textTemplateRecyclerView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    rootView?.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    val deltaY = scrollOffset
                    scrollOffset = 0
                    rootView?.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)?.scrollBy(0, deltaY)
                }
            })

            textTemplateRecyclerView?.adapter = adapter
            // Only these three tabs are coloured by highlightTab; the style tab is registered
            // under TAB_STYLE1.
            tabViews[TAB_IMAGE_TEXT] = tabImageText
            tabViews[TAB_RECENT] = tabRecentText
            tabViews[TAB_STYLE1] = tabStyleText

            tabTags[TAB_IMAGE_TEXT] = "IMAGE_TEXT"
            tabTags[TAB_RECENT] = "RECENT"
            tabTags[TAB_STYLE1] = "STYLE1"

            tabRecentText.visibility = View.VISIBLE
            // The jump-to-recent path and an explicit RECENT tab run the same four steps:
            // highlight, load history, restore the selection mark, log.
            if (jumpToRecent) {
                highlightTab(TAB_RECENT)
                loadTextHistory()
                adapter?.selectedUid = selectedItemUid
                TextEvent.logAct(3, 13, fromSource)
            } else {
                if (selectedTab == TAB_RECENT) {
                    highlightTab(TAB_RECENT)

                    loadTextHistory()

                    adapter?.selectedUid = selectedItemUid

                    TextEvent.logAct(3, 13, fromSource)
                } else if (selectedTab == TAB_IMAGE_TEXT) {
                    highlightTab(selectedTab)

                    launch { initTextList(this@apply, this@FragmentTextTemplate) }
                } else if (selectedTab == TAB_STYLE1) {
                    launch { syncTextStyles(this@apply, this@FragmentTextTemplate) }
                } else {
                    highlightTab(TAB_STYLE1)

                    launch { loadTextStyleThumbs(this@apply, this@FragmentTextTemplate) }
                }
            }
        }

        // The cancel button appears only when the panel was opened from the text edit fragment;
        // tapping it closes this panel and gives that fragment back its confirm buttons and
        // toolbar.
        if(fromTextEdit){
            rootView?.findViewById<View>(R.id.cancelBtn)?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    dismissPanel()
                    //从TextEditNew进来的，菜单栏需要恢复
                    (this@FragmentTextTemplate.context as? EditorActivity)?.supportFragmentManager
                        ?.findFragmentByTag(FragmentTextEditNew.fragmentTag)?.apply {
                            if(this is FragmentTextEditNew){
                                showConfirmButtons()
                                setToolBarShown(true)
                            }
                        }
                }
            }
        } else {
            // Otherwise the cancel button is hidden and the text edit fragment, if present, only
            // gets its toolbar shown.
            rootView?.findViewById<View>(R.id.cancelBtn)?.visibility = View.GONE
            (context as? EditorActivity)?.supportFragmentManager
                ?.findFragmentByTag(FragmentTextEditNew.fragmentTag)?.apply {
                    if(this is FragmentTextEditNew){
                        setToolBarShown(true)
                    }
                }
        }
    }

    /**
     * The latch wait runs on Dispatchers.Default so the main thread is not blocked; after 10
     * seconds it goes on without the font list. Each recent item gets its font's local path, or ""
     * when the font is unknown. The list is shown only if the fragment is still attached.
     */
    private fun loadTextHistory() {
        launch {
            // wait (at most 10s) until the premium font list has been queried
            async(Dispatchers.Default) {
                fontLatch.await(10L, TimeUnit.SECONDS)
            }.await()

            val list =
                TextTemplateViewModel.getRecentTextItems()

            list?.forEach {
                val info = fontViewModel?.getFontResourceInfo(it.attrib.fontFamily)
                val localPath = if (info != null) {
                    StoragePaths.getBaseDir() + "/.Fonts/" + info.fileName
                } else {
                    ""
                }
                it.fontDownloadPath = localPath
            }

            if (context != null) {
                // The recent list is a single column, unlike the two-column grids of the other
                // tabs, and its decoration gives zero offsets.
                rootView?.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)?.apply { layoutManager = LinearLayoutManager(activity) }

                removeItemDecorations()

                rootView?.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)?.apply { addItemDecoration(TextTemplateSpacingDecoration(this@FragmentTextTemplate.context!!, TAB_RECENT)) }

                adapter?.apply {
                    setItems(list!!)
                }
                adapter?.notifyDataSetChanged()

                // Zeroing the saved offset keeps the one-shot layout listener from scrolling the
                // new list by an old tab's offset.
                scrollOffset = 0
                rootView?.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)?.scrollToPosition(0)
            }
        }
    }

    /**
     * selectedTab is stored before the availability check, so the tag sent with showTextPanel
     * follows the tab even when the colours cannot be set. The chosen tab turns aqua and the
     * others white.
     */
    internal fun highlightTab(tab: Int) {
        selectedTab = tab
        if(isUnavailable()){
            return
        }
        tabViews.forEach {
            if (tab == it.key) {
                it.value.setTextColor(resources.getColor(R.color.pg_aqua_300))
            } else {
                it.value.setTextColor(resources.getColor(R.color.pg_white))
            }
        }
    }

    /**
     * Handles one tap at a time, in order. The channel is a rendezvous one and senders use
     * trySend, so a tap that arrives while this loop is still handling the previous one finds no
     * waiting receiver and is dropped.
     */
    private fun monitorClick(){
        launch {
            for (event in addTextChannel) {
                // A style tap becomes the selection, is applied, and the list is redrawn to move
                // the selected mark.
                if(event.first==TYPE_STYLE){
                    selectedItemUid = event.second.uuid
                    adapter?.selectedUid = selectedItemUid
                    addTextAttribTemplate(event.second as TemplateItem,event.first, event.third)
                    adapter?.notifyDataSetChanged()
                } else if(event.first == TYPE_TEMPLATE) {
                    addTemplatePackage(context!!, event.second as TextTemplatePackage)
                } else if(event.first == TYPE_IMAGE) {
                    if (IabUtils.isPremiumUser()) {
                        selectedItemUid = event.second.uuid
                        adapter?.selectedUid = selectedItemUid
                        addTextImageTemplate(event.second as GridCell, event.first, event.third)
                    } else {
                        handleStyleClick(event)
                    }
                    adapter?.notifyDataSetChanged()
                } else {
                    addTextAttribTemplate(event.second as TemplateItem, event.first, event.third)
                }
            }
        }
    }

    /**
     * Builds or updates an image-text item in one of three ways. A selected text item is cloned
     * into a new wrapper that takes its place. A selected image-text item is restyled in place.
     * With no selection, a new placeholder text is wrapped. New items are limited by the same
     * 15-text check.
     */
    private fun addTextImageTemplate(template:GridCell, typeId:Int, position:Int) {
        val activity = activity ?: return
        if (activity !is EditorActivity) return
        val editorActivity = activity

        var previousItem: TextItem? = null
        // center of the replaced text item
        var needRestoreImage: Pair<Float, Float>? = null
        // rendered size of the replaced text item
        var needSetOriginalSize: Pair<Float, Float>? = null
        var previousCenter: Pair<Float, Float>? = null

        var isBackToStateTwo = false
        var isStateTwo = false
        var firstOpenWaterMark = false
        var isFromSelectedTextInputYet = false
        var imageTextItem: ImageTextItem? = null

        val selectedItem=editorActivity.photoView?.selectedItem
        if(selectedItem is TextItem){
            // The limit is checked before anything changes: at 15 or more text items only a toast
            // is shown.
            if(editorActivity.photoView.textItemSize >= 15) {
                ToastUtils.show(activity, activity.getString(R.string.exceed_copy_limit))
                return
            }
            previousItem = selectedItem

            isFromSelectedTextInputYet = true

            // Empty text gets the placeholder string and a first-open watermark. Otherwise the
            // text is drawn at 0.4 size and the result is scaled by getScale() to measure it: a
            // 200x50 result at scale 1.5 gives 300x75. The wrapper is later fitted to that size.
            if (previousItem.getTextContent().isNullOrEmpty()) {
                firstOpenWaterMark = true
                previousItem.setItalic(false)
                previousItem.updateText(context!!.resources.getString(R.string.text_intro_2))
            } else {
                val bitmap = BitmapPool.getInstance().obtain(
                    (previousItem.getTextWidth() * 0.4f).toInt(),
                    (previousItem.getTextHeight() * 0.4f).toInt(),
                    Bitmap.Config.ARGB_8888
                )!!
                val result3 = previousItem.drawTo(Canvas(bitmap), false)
                needSetOriginalSize = Pair(result3.width * previousItem.getScale(), result3.height * previousItem.getScale())
                isStateTwo = true
            }

            previousItem.applyStyle(null, null, null, false)
            previousItem.updateBounds()

            // The clone is wrapped and set unmovable. The center comes from the original's
            // destination points, read before delTextItem removes the original from the view.
            val textItem = previousItem.cloneItem(context!!)
            textItem.setMovable(false)

            imageTextItem = ImageTextItem(context!!, textItem)

            needRestoreImage = Pair(previousItem.getDstPoints()[16], previousItem.getDstPoints()[17])
            imageTextItem.moveBy(textItem.getCenterX(), textItem.getCenterY())
            imageTextItem.setRotation(textItem.getRotation())

            editorActivity.photoView.delTextItem(previousItem, false)
        } else if (selectedItem is ImageTextItem) {
            imageTextItem = selectedItem
            previousCenter = selectedItem.getCenterOffset()

            isStateTwo = true
            isBackToStateTwo = true
        } else {
            val photoView = editorActivity.photoView
            if (photoView != null) {
                if (photoView.textItemSize >= 15) {
                    ToastUtils.show(activity, activity.getString(R.string.exceed_copy_limit))
                    return
                }
            }

            // The new placeholder text is laid out against the photo view's layout size, and
            // fitScale is taken from its text width before it is wrapped.
            val textItem = TextItem(context!!, getString(R.string.text_intro_2))
            textItem.setItalic(false)
            textItem.itemWidth = editorActivity.photoView!!.layoutParams.width
            textItem.itemHeight = editorActivity.photoView!!.layoutParams.height
            textItem.setPosition(textItem.getOffsetX(), textItem.getOffsetY())
            textItem.setMovable(false)
            textItem.refreshLayout()
            textItem.refreshBounds()
            textItem.fitScale = textItem.getTextWidth()

            imageTextItem = ImageTextItem(context!!, textItem)
            firstOpenWaterMark = true
        }

        if (imageTextItem != null) {
            // GridCell getters are copied into the wrapper fields exactly as paired here, and the
            // imageId is reused both in the WatermarkInfo and as displayId.
            imageTextItem.anchorType = template.getWidth()
            imageTextItem.imageId = template.getY()
            imageTextItem.marginBottom = template.getHeight()
            imageTextItem.marginLeft = template.getMarginLeft()
            imageTextItem.marginTop = template.getMarginTop()
            imageTextItem.marginRight = template.getMarginRight()
            imageTextItem.hightScale = template.getStrokeWidth()
            imageTextItem.setEditMode(isStateTwo)
            imageTextItem.buildWatermarkBitmap(template.getName())
            imageTextItem.alignType = template.getAlignment()
            imageTextItem.parentWidth = editorActivity.photoView!!.layoutParams.width
            imageTextItem.parentHeight = editorActivity.photoView!!.layoutParams.height
            imageTextItem.mode = TextModeConstants.imageTextMode
            imageTextItem.setInfo(WatermarkInfo(template.getId().toInt(), imageTextItem.imageId, imageTextItem.imageId, template.getRatio()))
            imageTextItem.displayId = imageTextItem.imageId
            // Built (and placed, for a new text) once its info is set
            imageTextItem.applyWatermarkType(firstOpenWaterMark)

            // Alignment follows the anchor value: rowLeft gives ALIGN_NORMAL, rowRight
            // ALIGN_OPPOSITE, anything else centered. A non-null alignType, copied from the
            // template just above, then replaces it.
            if (template.getWidth() == RenderSettings.TextDefaults.rowLeft()) {
                imageTextItem.setAlignment(Layout.Alignment.ALIGN_NORMAL)
            } else if (template.getWidth() == RenderSettings.TextDefaults.rowRight()) {
                imageTextItem.setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
            } else {
                imageTextItem.setAlignment(Layout.Alignment.ALIGN_CENTER)
            }

            val alignType = imageTextItem.alignType
            if (alignType != null) {
                imageTextItem.setAlignment(alignType)
            }

            // keep the size and position of the text item that was replaced
            if(isFromSelectedTextInputYet){
                imageTextItem.setLightFrame(false)
                needSetOriginalSize?.let {
                    // Fitting comes before centering, so the stored center is the final one
                    // whatever fitToSize does to the position.
                    imageTextItem.fitToSize(it.first, it.second)
                }
                needRestoreImage?.let {
                    imageTextItem.moveCenterTo(it.first, it.second)
                }
            }

            if (isBackToStateTwo && previousCenter != null) {
                imageTextItem.moveCenterTo(previousCenter.first, previousCenter.second)
            }

            // A reused image-text item is already in the photo view, so only new or converted
            // wrappers are added.
            if (!isBackToStateTwo) {
                editorActivity.photoView?.addItem(imageTextItem)
            }

            TemplateDetailEvent(6, (template.getId() - 6000).toString(), 2).report()

            editorActivity.photoView?.bringItemToFront(imageTextItem)
            editorActivity.photoView?.invalidate()
            editorActivity.setCanvasEnabled(false)
        }

        // Only source 1 refreshes the canvas and reopens the text panel with the item's text, the
        // selected uid and the current tab tag.
        if (fromSource == 1.toByte()) {
            editorActivity.refreshCanvas()
            editorActivity.showTextPanel(true, true, 2, imageTextItem?.customText, selectedItemUid, tabTags[selectedTab] ?: "")
        }
    }
    
    /**
     * Applies a style or recent entry. The offline toast does not stop it. A font of nonzero type
     * blocks non-premium users. A missing font path is filled with the local path and stored back
     * on the entry.
     */
    internal suspend fun addTextAttribTemplate(templateItem: TemplateItem, typeId:Int, position:Int){
        if (pendingFonts == null) {
            pendingFonts = arrayListOf()
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.show(context, context?.getString(R.string.base_network_unavailable))
        }

        val fontInfo = fontViewModel?.getFontResourceInfo(templateItem.attrib.fontFamily)
        var fontPath= templateItem.fontDownloadPath
        if (fontInfo != null) {
            if (fontInfo.type != 0 && !IabUtils.isPremiumUser()) {
                ToastUtils.show(context, context?.getString(R.string.text_history_toast))
                return
            }

            if (fontPath.isNullOrEmpty()) {
                val localPath = StoragePaths.getBaseDir() + "/.Fonts/" + fontInfo.fileName
                fontPath = localPath
                templateItem.fontDownloadPath = localPath
            }
        }

        // For a paid font type with a download URL, non-premium users only see a toast; the entry
        // is still applied.
        if (!IabUtils.isPremiumUser() && ResourceLockUtils.isPaidValueType(templateItem.attrib.fontType!!)) {
            val url = templateItem.attrib.fontUrl
            if (url != null && !url.isEmpty()) {
                ToastUtils.show(context, context?.getString(R.string.text_history_toast))
            }
        }

        if (fontInfo != null) {
            if (!File(fontPath!!).exists() && NetworkUtils.isNetworkAvailable()) {
                rootView?.findViewById<RelativeLayout>(R.id.fontDownloadProgress)?.visibility = View.VISIBLE
                rootView?.findViewById<RelativeLayout>(R.id.fontDownloadProgress)?.visibility = View.GONE
            }
        }

        // Everything below needs the editor activity; from any other host the method ends here.
        val editorActivity = activity as? EditorActivity ?: return

        var editableItem: EditableTextItem? = null
        var textItem: TextItem? = null
        var hasSelectTextFrame = false
        var isNewItem = true

        // Only style taps restyle the selected item in place. Empty text takes the template text,
        // and an image-text item is realigned by its anchor the same way addTextImageTemplate
        // aligns it. Recent entries always build a new item.
        if (typeId == TYPE_STYLE && editorActivity.photoView != null) {
            val selectedItem = editorActivity.photoView.selectedItem
            if (selectedItem is EditableTextItem) {
                editableItem = selectedItem

                if (editableItem.getTextContent().isNullOrEmpty()) {
                    editableItem.setItalic(false)
                    editableItem.updateText(templateItem.text)
                }

                if (selectedItem is ImageTextItem) {
                    if (selectedItem.anchorType == RenderSettings.TextDefaults.rowLeft()) {
                        selectedItem.setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    } else if (selectedItem.anchorType == RenderSettings.TextDefaults.rowRight()) {
                        selectedItem.setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
                    } else {
                        selectedItem.setAlignment(Layout.Alignment.ALIGN_CENTER)
                    }
                }

                hasSelectTextFrame = true
                isNewItem = false
            }
        }

        // The 15-item limit applies only when a new text item will be created.
        if (editableItem == null && editorActivity.photoView != null) {
            if(editorActivity.photoView.textItemSize >= 15) {
                ToastUtils.show(editorActivity, editorActivity.getString(R.string.exceed_copy_limit))
                return
            }
        }

        if (editableItem == null) {
            editableItem = TextItem(context!!, templateItem.text)
        }

        // For an image-text item the style goes to its wrapped TextItem. A plain TextItem is
        // styled directly. Any other editable item leaves textItem null, so only the invalidate
        // and canvas steps below run.
        val isImageTextItem = editableItem is ImageTextItem
        if (editableItem is ImageTextItem && editableItem.getWrappedItem() is TextItem) {
            textItem = editableItem.getWrappedItem() as TextItem
            hasSelectTextFrame = true
        } else if (editableItem is TextItem) {
            textItem = editableItem
        }

        if (textItem != null) {
            textItem.itemWidth = (editorActivity.photoView!!.layoutParams.width)
            textItem.itemHeight = (editorActivity.photoView!!.layoutParams.height)
            textItem.setPosition(textItem.getOffsetX(), textItem.getOffsetY())
            textItem.refreshLayout()

            textItem.refreshBounds()
            textItem.fitScale = textItem.getTextWidth()
            //添加字体类型，字号，样式，大小写，行间距字间距等样式属性
            val attrib = templateItem.attrib
            attrib?.let {
                val context = textItem.getContext()!!
                // isNewItem is passed on so applyAttrib can tell a fresh item from one being
                // restyled.
                textItem.applyAttrib(context, it, isNewItem, false, true)

                if (fontInfo != null) {
                    // The typeface is loaded from the font path whenever the font is known; a null
                    // typeface leaves the current font in place.
                    val typeface = FontManager.loadTypeface(File(fontPath!!))
                    if (typeface != null) {
                        textItem.setFont(typeface, true, it.getFontFamily())
                    }
                }

                // Italic attributes also set letter spacing to density times curveRatio: density 3
                // with curveRatio 2 gives spacingX 6, while spacingY is cleared.
                if (it.isItalic) {
                    textItem.setItalic(true)
                    val itemContext = textItem.getContext()!!
                    textItem.spacingX = DensityUtils.getDensity(itemContext) * it.curveRatio
                    textItem.spacingY = 0f
                } else {
                    textItem.setItalic(false)
                }

                // Font and italic changes alter the text width, so the layout and bounds are
                // redone and fitScale is taken from the new width.
                textItem.refreshLayout()
                textItem.refreshBounds()
                textItem.fitScale = textItem.getTextWidth()

                // Style entries are tagged with the style mode and their attribute id, which the
                // reported custom id is then read from; recent entries get the attribute mode.
                if (typeId == TYPE_STYLE) {
                    textItem.textLayer = TextModeConstants.styleTemplateMode
                    textItem.setTextId(it.id.toString())

                    val customId = textItem.getCustomId()
                    TemplateDetailEvent(5, customId, 2).report()
                } else {
                    textItem.textLayer = TextModeConstants.attribTemplateMode
                }
                if(!hasSelectTextFrame) {
                    textItem.refreshLayout()
                }
            }
            textItem.updateLayout()

            // Existing selected items are already on the canvas and are not added again; a new one
            // goes to the canvas's centre, as a typed text does.
            if (isNewItem) {
                textItem.moveTo(editorActivity.photoView.width / 2f, editorActivity.photoView.height / 2f)
                editorActivity.photoView?.addItem(textItem)
                editorActivity.photoView?.bringItemToFront(textItem)
            }

            // The wrapper redraws so its image follows the restyled inner text, and its edit mode
            // follows whether a frame was selected.
            if (isImageTextItem) {
                val imageTextItem = editableItem as ImageTextItem
                imageTextItem.setEditMode(hasSelectTextFrame)
                imageTextItem.redraw(true)
                imageTextItem.setLightFrame(false)
            }
        }
        editorActivity.photoView?.invalidate()
        editorActivity.setCanvasEnabled(false)

        if (fromSource == 1.toByte()) {
            editorActivity.refreshCanvas()
            editorActivity.showTextPanel(true, true, 2, textItem?.getText(), selectedItemUid, tabTags[selectedTab] ?: "")
        }
    }

    /**
     * The Deferred takes the code FontArchiveDownloader's handler resumes with: 0 on success, 1 on
     * timeout, 2 on other errors.
     */
    internal suspend fun downloadFont(fontResourceInfo: FontResourceInfo): Deferred<Int> {
        return suspendFuncWrap(kotlin.coroutines.coroutineContext, FontArchiveDownloader(fontResourceInfo))
    }

    /**
     * Returns an empty list when unavailable or without context. The results of
     * loadStyleTemplates(it, 2) come before those of (it, 1), and SecondTemplateTabClickListener
     * matches thumbnails to this order by index.
     */
    internal fun buildTextTemplateList(): ArrayList<DefaultTemplateItem> {
        val list = ArrayList<DefaultTemplateItem>()

        if(isUnavailable()){
            return list
        }

        context?.let {
            val fontTemplates = TextTemplateViewModel.loadStyleTemplates(it, 2)
            val imageTemplates = TextTemplateViewModel.loadStyleTemplates(it, 1)
            list.addAll(fontTemplates)
            list.addAll(imageTemplates)
        }
        return list
    }

    /**
     * With no network a dialog is shown and nothing is applied, even if every font is already
     * installed. Each missing font not already pending starts one download. The template is added
     * only when no font is missing: for fonts A and B with only B missing, B is downloaded and
     * loadFontForItem adds the template once it arrives.
     */
    private fun addTemplatePackage(context: Context, templatePackage: TextTemplatePackage) {
        if (installedFonts == null) {
            installedFonts = FontManager.getFontInfos().map {
                it.fontName
            }.toMutableList()
        }

        if (pendingFonts == null) {
            pendingFonts = arrayListOf()
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.showNoNetworkDialog(context)
            return
        }

        // true while at least one font of the package is not installed yet
        var hasFont = false
        templatePackage.fonts.forEach { font ->
            if (!installedFonts!!.contains(font.fontName)) {
                hasFont = true
                if (!pendingFonts!!.contains(font.fontName)) {
                    loadFontForItem(font, templatePackage)
                }
            }
        }

        if (!hasFont) {
            addTextTemplate(getContext()!!, templatePackage.templatePath, templatePackage.id)
            if (!installedTemplateIds.contains(templatePackage.id)) {
                installedTemplateIds.add(templatePackage.id)
            }
        }
    }

    /**
     * Counts and records the font as pending, then downloads it into the fonts folder under its
     * font name. On success the name is counted as installed without reloading FontManager, and
     * the package is applied if none of its fonts is still missing. On failure only a log line and
     * a toast follow.
     */
    private fun loadFontForItem(font: TextFontData, templatePackage: TextTemplatePackage) {
        pendingCount++
        pendingFonts?.add(font.fontName.orEmpty())

        Fuel.download(font.downloadUrl!!).fileDestination { _, _ ->
            File(StoragePaths.getBaseDir() + "/.Fonts/" + font.fontName)
        }.response { _, _, result ->
            val error = result.component2()
            if (error == null) {
                pendingCount--
                pendingFonts?.remove(font.fontName)
                // A new list is built with the name appended, so installedFonts stays non-null
                // even if it was null before.
                installedFonts = installedFonts.orEmpty() + font.fontName.orEmpty()

                AppLog.verbose("Template(premium) download font success: ${font.fontName}")

                var hasFont = false
                templatePackage.fonts.forEach {
                    if (!installedFonts!!.contains(it.fontName)) {
                        hasFont = true
                    }
                }
                if (!hasFont && context != null) {
                    addTextTemplate(context!!, templatePackage.templatePath, templatePackage.id)
                    if (!installedTemplateIds.contains(templatePackage.id)) {
                        installedTemplateIds.add(templatePackage.id)
                    }
                }
            } else {
                AppLog.verbose("Template(premium) download font failure: ${font.fontName} ${error.message}")
                ToastUtils.show(context, context?.getString(R.string.base_download_failed))
            }
        }
    }

    /**
     * Works only when the context is the editor activity with a photo view. The template is loaded
     * and its items are positioned against the photo view's layout size. Every item is shifted by
     * indexOfTab(uuid) times 30 on both axes, so index 2 moves each one by 60. The tab is then
     * removed.
     */
    private fun addTextTemplate(context: Context, path: String, uuid: String) {
        if (context is EditorActivity) {
            val editorActivity = context
            val photoView = editorActivity.photoView
            if (photoView != null) {
                val width = photoView.layoutParams.width
                val height = photoView.layoutParams.height

                val anchorTypeLoader = AnchorType()
                val template = anchorTypeLoader.loadTemplate(context, path)

                val offsetXPositions = anchorTypeLoader.buildPositions(template.textItems, template.size, Pair(width.toFloat(), height.toFloat()))
                val list = anchorTypeLoader.buildItems(offsetXPositions, context, width, height)

                val itemIndex = editorActivity.indexOfTab(uuid)
                for(i in list.indices) {
                    val gap = itemIndex * 30.0f
                    list[i].moveBy(gap, gap)

                    editorActivity.photoView.addItem(list[i])
                    editorActivity.photoView.bringItemToFront(list[i])
                }
                editorActivity.removeTab(uuid)

                editorActivity.photoView.invalidate()
                editorActivity.setCanvasEnabled(false)

                if (fromSource == 1.toByte()) {
                    editorActivity.refreshCanvas()
                    editorActivity.showPanel(true, 2)
                }
            }
        }
    }

    /**
     * Shows one list of mixed entries whose row type is chosen from each entry's class; clicks go
     * out through addTextChannel. Font ids are sent through the fragment's fontChannel.
     */
    inner class TextTemplateAdapter(private val addTextChannel:Channel<Triple<Int,UniqueEntity,Int>>
                                    , fontVm:FontListViewModel?
                                    , fontDownloadChannel:Channel<String>?) :RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<UniqueEntity?>? = arrayListOf<UniqueEntity>()
        var selectedUid = ""

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createTemplateViewHolder(parent,viewType)
        }

        /**
         * Only swaps the reference; callers must notify the adapter themselves.
         */
        fun setItems(list:List<UniqueEntity>){
            items= list
        }

        /**
         * TYPE_NONE rows use the recent layout, TYPE_STYLE and TYPE_IMAGE their own layouts, and
         * anything else the template package layout.
         */
        fun createTemplateViewHolder(parent: ViewGroup, viewType: Int):BaseTextViewHolder{
            if (viewType == TYPE_NONE) {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.text_recent_item, parent, false)
                return TextAttribViewHolder(itemView)
            } else if (viewType == TYPE_STYLE) {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.text_style_template_item, parent, false)
                return TextStyleViewHolder(itemView)
            } else if (viewType == TYPE_IMAGE) {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.text_style_image_arrow_layout_item, parent, false)
                return TextImageViewHolder(itemView)
            } else {
                val itemView = LayoutInflater.from(parent.context).inflate(
                        R.layout.text_template_item, parent, false)
                return TextTemplateViewHolder(itemView)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindHolder(holder as BaseTextViewHolder,position)
        }

        /**
         * The row type is read again for each branch. A null entry binds nothing, so the holder
         * keeps its old content. Style and image rows report a show event on every bind, including
         * rebinds after notifyDataSetChanged.
         */
        fun bindHolder(holder: BaseTextViewHolder, position: Int){
            if(getItemViewType(position)== TYPE_TEMPLATE) {
                items?.get(position)?.let { item ->
                    (holder as TextTemplateViewHolder).bindTemplateItem(item as TextTemplatePackage,addTextChannel)
                }
            }
            else if(getItemViewType(position)== TYPE_NONE){
                items?.get(position)?.let { item ->
                    (holder as TextAttribViewHolder).bindAttribItem(item as TemplateItem,addTextChannel
                            ,fontChannel,position)
                }
            }
            else if(getItemViewType(position) == TYPE_STYLE){
                items?.get(position)?.let { item ->
                    val styleItem = item as DefaultTemplateItem
                    (holder as TextStyleViewHolder).bindStyleItem(styleItem,addTextChannel
                            ,fontChannel,position, selectedUid)

                    TemplateDetailEvent(5, styleItem.templateId.toString(), 1).report()
                }
            } else if(getItemViewType(position) == TYPE_IMAGE){
                items?.get(position)?.let { item ->
                    val imageItem = item as GridCell
                    (holder as TextImageViewHolder).bindImageItem(imageItem,addTextChannel
                            ,fontChannel,position, selectedUid)

                    TemplateDetailEvent(6, (imageItem.getId() - 6000).toString(), 1).report()
                }
            }

        }

        override fun getItemCount(): Int {
            return  items?.size ?: 0
        }

        /**
         * Checks run in order, so an object that is both a DefaultTemplateItem and a TemplateItem
         * is shown as a style row. Null or unknown entries count as template packages.
         */
        override fun getItemViewType(position: Int): Int {
            items?.get(position)?.let {
                return when(it){
                    is TextTemplatePackage->{
                        TYPE_TEMPLATE
                    }
                    is DefaultTemplateItem->{
                        TYPE_STYLE
                    }
                    is TemplateItem->{
                        TYPE_NONE
                    }
                    is GridCell ->{
                        TYPE_IMAGE
                    }
                    else->{
                        TYPE_TEMPLATE
                    }
                }
            }
            return TYPE_TEMPLATE
        }
    }

    /**
     * Offsets apply only when the list uses TextTemplateAdapter: 5dp on each side and 10dp below
     * on the style grids, and zero for the recent list.
     */
    class TextTemplateSpacingDecoration(private val context: Context, private val tabType: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.adapter
            if (adapter != null && adapter is TextTemplateAdapter) {
                if (tabType == TAB_STYLE1) {
                    outRect.set(5.dpToPx(), 0, 5.dpToPx(), 10.dpToPx())
                } else {
                    outRect.set(0.dpToPx(), 0, 0.dpToPx(), 0.dpToPx())
                }
            }
        }
    }

    /**
     * Stores the absolute vertical offset in the companion, so the value is shared by every
     * instance.
     */
    class ScrollOffsetListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollOffset = recyclerView.computeVerticalScrollOffset()
        }
    }

    open class BaseTextViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
    }

    /**
     * Binds a template package row: thumbnail, premium badge, click handling, and a one-time show
     * log.
     */
    class TextTemplateViewHolder(itemView: View):BaseTextViewHolder(itemView){
        companion object

        fun bindTemplateItem(textTemplatePackage: TextTemplatePackage, addTextChannel: Channel<Triple<Int, UniqueEntity, Int>>) {
            val imageView = itemView.findViewById<ImageView>(R.id.thumbnail)
            imageView?.let {
                Glide.with(itemView.context).load(Uri.parse(textTemplatePackage.thumbnailUrl)).into(it)
            }
            if (textTemplatePackage.premium) {
                itemView.findViewById<View>(R.id.premium_icon)?.visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.premium_icon)?.visibility = View.GONE
            }

            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v:View){
                    val context = itemView.context

                    val pb = v.findViewById<View>(R.id.progress_bar)
                    // Taps are ignored while the row's progress bar is visible or when the host is
                    // not the editor activity; the click is still logged below.
                    if ((pb == null || pb.visibility != View.VISIBLE) && context is EditorActivity) {
                        val editorActivity = context

                        val photoView = editorActivity.photoView
                        if(photoView != null){
                            // At 15 text items a toast is shown and the click is logged here,
                            // since the return skips the log further down.
                            if(photoView.textItemSize >= 15) {
                                ToastUtils.show(context, context.getString(R.string.exceed_copy_limit))
                                TemplateDetailEvent.logClick(3, textTemplatePackage.id)

                                return
                            }
                        }

                        if (textTemplatePackage.premium
                                && !IabUtils.isPremiumUser()) {
                            (context as ParentActivity).showPremiumDialog(53, 6.toByte()
                                    , "text_id_" + textTemplatePackage.id, object : PremiumDialogManager.PremiumDialogListener {
                                override fun OnSubScribeSuccess() {
                                    // The package is sent only after a successful subscription;
                                    // like the other sends, it is dropped if the click loop is
                                    // busy.
                                    addTextChannel.trySend(Triple(TYPE_TEMPLATE, textTemplatePackage, -1))
                                }
                                override fun onDialogDismiss(){
                                }
                            })

                            PremiumPlanLog.logOperationDefault(11, 53, "text_id_" + textTemplatePackage.id,
                                    6.toByte(),
                                    AppChannelUtils.getChannel())
                        } else {
                            addTextChannel.trySend(Triple(TYPE_TEMPLATE, textTemplatePackage, -1))
                        }
                    }
                    TemplateDetailEvent.logClick(3, textTemplatePackage.id)
                }
            })

            // Logged once per package id per view, since onCreateView clears the set.
            if (!renderedTemplateIds.contains(textTemplatePackage.id)) {
                TemplateDetailEvent.logShow(3, textTemplatePackage.id)
                renderedTemplateIds.add(textTemplatePackage.id)
                PremiumPlanLog.logOperationDefault(1, 53, "text_id_" + textTemplatePackage.id,
                        6.toByte(),
                        AppChannelUtils.getChannel())
            }
        }
    }

    /**
     * Row of the recent list; it shows a TextItemView and sends a TYPE_NONE event with a copied
     * entry.
     */
    class TextAttribViewHolder(itemView: View):BaseTextViewHolder(itemView){
        private var textItemView: TextItemView
        private var text: TextView

        init {
            textItemView = itemView.findViewById<View>(R.id.textItemView) as TextItemView
            text = itemView.findViewById<View>(R.id.text) as TextView
        }
        fun bindAttribItem(templateItem:TemplateItem,addTextChannel: Channel<Triple<Int, UniqueEntity, Int>>
                                              , fontChannel: Channel<String>?, position:Int){
            text.visibility = View.GONE

            // the click sends a copy, so later edits do not change the listed item
            val entity = TemplateItem()
            entity.templateId = templateItem.templateId
            entity.text = templateItem.text
            entity.fontDownloadPath = templateItem.fontDownloadPath
            entity.index = templateItem.index
            entity.attrib = templateItem.attrib.deepCopy(TextAttrib::class.java)
            // The listed entry also gets its own attribute copy before it is displayed, so the row
            // and the sent copy never share one attribute object.
            templateItem.attrib = templateItem.attrib.deepCopy(TextAttrib::class.java)

            textItemView.apply {
                horizontalGravity = 3

                setTextItem(templateItem)

                itemView.setOnClickListener {
                    addTextChannel.trySend(Triple(TYPE_NONE, entity, position))
                }
            }
        }
    }

    /**
     * Row of the style grid; only the thumbnail shows, and the text view stays hidden.
     */
    class TextStyleViewHolder(itemView: View):BaseTextViewHolder(itemView){
        private var textItemView: TextItemView
        private var thumbView: ImageView?
        private var selectedMark: View

        init {
            textItemView = itemView.findViewById<View>(R.id.textItemView) as TextItemView
            thumbView = itemView.findViewById<View>(R.id.textItemThumb) as ImageView
            selectedMark = itemView.findViewById<View>(R.id.textStyleSelected)
        }

        fun bindStyleItem(textItemVal: DefaultTemplateItem, addTextChannel: Channel<Triple<Int, UniqueEntity, Int>>, fontChannel: Channel<String>?, position: Int, currentSelectedUid: String) {
            val entity = DefaultTemplateItem()
            entity.templateId = textItemVal.templateId
            entity.text = textItemVal.text
            entity.index = textItemVal.index
            entity.attrib = textItemVal.attrib.deepCopy(TextAttrib::class.java)
            textItemVal.attrib = textItemVal.attrib.deepCopy(TextAttrib::class.java)

            // The uuid is copied so the selection set in monitorClick matches this row on the next
            // bind.
            entity.uuid = textItemVal.uuid

            if (textItemVal.uuid == currentSelectedUid) {
                selectedMark.visibility = View.VISIBLE
            } else {
                selectedMark.visibility = View.GONE
            }

            // index holds a drawable id, assigned from textStyleThumbList by
            // SecondTemplateTabClickListener.
            thumbView?.setImageResource(textItemVal.index)
            textItemView.visibility = View.GONE

            textItemView.apply {
                enableOneLineShow = false
                horizontalGravity = 1

                itemView.setOnClickListener {
                    addTextChannel.trySend(Triple(TYPE_STYLE, entity, position))
                }
            }
        }
    }

    /**
     * Row of the image-text grid. Unlike the other rows, the click sends the listed GridCell
     * itself rather than a copy, and the thumbnail comes from getX() as a drawable id.
     */
    class TextImageViewHolder(itemView: View) : BaseTextViewHolder(itemView) {
        private var textItemView: TextItemView
        private var thumbView: ImageView?
        private var selectedMark: View

        init {
            textItemView = itemView.findViewById<View>(R.id.textItemView) as TextItemView
            thumbView = itemView.findViewById<View>(R.id.textItemThumb) as ImageView
            selectedMark = itemView.findViewById<View>(R.id.textStyleSelected)
        }

        fun bindImageItem(textItemVal: GridCell, addTextChannel: Channel<Triple<Int, UniqueEntity, Int>>, fontChannel: Channel<String>?, position: Int, currentSelectedUid: String) {
            if (textItemVal.uuid == currentSelectedUid) {
                selectedMark.visibility = View.VISIBLE
            } else {
                selectedMark.visibility = View.GONE
            }

            thumbView?.setImageResource(textItemVal.getX())

            textItemView.apply {
                this.visibility = View.GONE
                if (textItemVal.uuid == currentSelectedUid) {
                    selectedMark.visibility = View.VISIBLE
                } else {
                    selectedMark.visibility = View.GONE
                }
                enableOneLineShow = false
                horizontalGravity = 1

                itemView.setOnClickListener {
                    addTextChannel.trySend(Triple(TYPE_IMAGE, textItemVal, position))
                }
            }
        }
    }

    /**
     * Back is consumed only when the inner panel was found and closed.
     */
    override fun onBackPressed(): Boolean {

        return dismissPanel()
    }

    /**
     * Returns true whenever a fragment tagged "inner_text_template" exists; it is removed only
     * when the host is the editor activity.
     */
    fun dismissPanel():Boolean{
        activity?.supportFragmentManager?.findFragmentByTag("inner_text_template")?.apply {
            (this@FragmentTextTemplate.activity as? EditorActivity)?.removeFragment("inner_text_template")
            return true
        }
        return false
    }

    /**
     * For non-premium users in the editor activity, shows the premium dialog; on subscription the
     * image entry is selected and applied just as on the premium path. Premium users get nothing
     * here.
     */
    private fun handleStyleClick(text: Triple<Int, UniqueEntity, Int>) {
        if(isUnavailable()){
            return
        }
        val context = context
        if (context is EditorActivity) {
            if (!IabUtils.isPremiumUser()) {
                context.showPremiumDialog(90, 99.toByte(), "", object : PremiumDialogManager.PremiumDialogListener {
                    override fun OnSubScribeSuccess() {
                        selectedItemUid = text.second.uuid
                        adapter?.selectedUid = selectedItemUid
                        addTextImageTemplate(text.second as GridCell, text.first, text.third)
                    }
                    override fun onDialogDismiss(){
                    }
                })

                PremiumPlanLog.logOperationDefault(11,
                        90,
                        "",
                        99.toByte(),
                        AppChannelUtils.getChannel())
            }
        }
    }

    /**
     * State shared by every instance of the fragment, and type and tab constants used by the rows
     * and listeners.
     */
    companion object {
        /** Fonts being downloaded; shared with the picker, which drops the queue when it closes. */
        var pendingFonts: MutableList<String>? = null
        /**
         * These values serve both as adapter view types and as the first element of click events;
         * TYPE_NONE marks recent entries.
         */
        const val TYPE_NONE=0
        const val TYPE_TEMPLATE=1
        const val TYPE_STYLE=2
        const val TYPE_IMAGE=3

        const val TAB_RECENT = 1
        private const val TAB_ATTRIB = 2
        private const val TAB_IMAGE = 3
        const val TAB_STYLE1 = 4
        private const val TAB_STYLE2 = 5
        const val TAB_IMAGE_TEXT = 6

        /**
         * Written by ScrollOffsetListener, used once and zeroed by the one-shot layout listener,
         * and also zeroed by loadTextHistory.
         */
        var scrollOffset = 0

        /**
         * Package ids whose show event was logged for the current view.
         */
        var renderedTemplateIds: MutableSet<String> = linkedSetOf()
            private set
        /**
         * Ids of packages whose template has been added to the canvas; each id is added once.
         */
        var installedTemplateIds: MutableSet<String> = linkedSetOf()

        /**
         * The style rows' thumbnails (drawable ids), in the order of the style lists
         * (assets text_templates/text_style_item_list2.json, then text_style_item_list.json).
         */
        val textStyleThumbList = getThumbIds()

        /** The row selected in the template list; a tab switch puts it back at the top. */
        var selectedPosition = 0
            private set
    }

    /**
     * Returns the fonts folder path of fontName plus ".ttf", ignoring the response and URL it is
     * given.
     */
    internal class FontFileResolver(private val fontData: TextFontData) : Function2<Response, URL, File> {
        override fun invoke(response: Response, url: URL): File {
            return File(StoragePaths.getBaseDir() + "/.Fonts/" + fontData.fontName + ".ttf")
        }
    }

    /**
     * Handles the result of a package font download. Every outcome removes the name from
     * pendingFonts and lowers pendingCount on the main thread. Errors show a timeout toast or a
     * general error toast. Success with no downloads left reloads FontManager, rebuilds
     * installedFonts and runs addTemplatePackage again, which applies the package if all of its
     * fonts are now present.
     */
    internal inner class FontDownloadCallback(
        private val fontData: TextFontData,
        private val template: TextTemplatePackage
    ) : Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
        override fun invoke(req: Request, res: Response, result: Result<ByteArray, FuelError>) {
            val (data, error) = result
            if (error != null) {
                AppLog.error("error: $error")
                // GlobalScope is not tied to the fragment, so this work still runs after the
                // fragment's scope is cancelled.
                GlobalScope.launch(Dispatchers.Main) {
                    pendingFonts?.remove(fontData.fontName)
                    pendingCount--

                    if (error.exception is SocketTimeoutException) {
                        ToastUtils.show2(context, context?.getString(R.string.unsplash_timeout))
                    } else {
                        ToastUtils.show2(context, context?.getString(R.string.newchallenge_support_toast_error))
                    }
                }
            } else {
                when (result) {
                    is Result.Success -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            pendingFonts?.remove(fontData.fontName)
                            pendingCount--

                            // all pending fonts are in: reload the font list and apply the template
                            if (pendingCount == 0) {
                                FontManager.reload()
                                installedFonts = FontManager.getFontInfos().map { it.name }.toMutableList()
                                addTemplatePackage(context!!, template)
                            }
                        }
                    }
                    is Result.Failure -> {
                        val failure = result.error
                        GlobalScope.launch(Dispatchers.Main) {
                            pendingFonts?.remove(fontData.fontName)
                            pendingCount--

                            if (failure.exception is SocketTimeoutException) {
                                ToastUtils.show2(context, context?.getString(R.string.unsplash_timeout))
                            } else {
                                ToastUtils.show2(context, context?.getString(R.string.newchallenge_support_toast_error))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads the font archive URL into the fonts folder under the font's file name and passes
     * the result to FontDownloadResultHandler, which resumes the waiting coroutine.
     */
    internal class FontArchiveDownloader(private val fontInfo: FontResourceInfo) : Function2<CoroutineContext, Continuation<Int>, Unit> {
        override fun invoke(context: CoroutineContext, cont: Continuation<Int>) {
            Fuel.download(fontInfo.archivesUrl!!).destination { response, url ->
                File(StoragePaths.getBaseDir() + "/.Fonts/" + fontInfo.fileName)
            }.response(FontDownloadResultHandler(cont))
        }
    }

    // resumes with 0 on success, 1 on timeout and 2 on any other error
    internal class FontDownloadResultHandler(private val continuation: Continuation<Int>) : Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
        override fun invoke(req: Request, res: Response, result: Result<ByteArray, FuelError>) {
            val (data, error) = result
            if (error != null) {
                AppLog.error("downloadFontAsync error: $error")
                // Timeouts are recognised by the exception inside the FuelError; any other error,
                // such as an HTTP failure, resumes with 2.
                if (error.exception is SocketTimeoutException) {
                    continuation.resume(1)
                } else {
                    continuation.resume(2)
                }
            } else {
                when (result) {
                    is Result.Success -> continuation.resume(0)
                    is Result.Failure -> {
                        if (result.error.exception is SocketTimeoutException) {
                            continuation.resume(1)
                        } else {
                            continuation.resume(2)
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches to the image-text grid. It highlights the tab, closes the inner panel, sets a
     * two-column grid with fresh spacing, loads the refreshed items, restores the selection mark
     * and scrolls to the top.
     */
    public class TemplateTabClickListener(private val view: View, private val fragment: FragmentTextTemplate) : View.OnClickListener {
        public override fun onClick(v: View?) {
            fragment.highlightTab(TAB_IMAGE_TEXT)
            fragment.dismissPanel()

            val textTemplateRecyclerView = view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
            // A new GridLayoutManager is set on each tap, replacing the single-column manager the
            // recent tab sets.
            textTemplateRecyclerView?.layoutManager = GridLayoutManager(fragment.activity, 2)
            // The old decoration is removed before the new one is added, so spacing does not
            // stack up with repeated tab switches.
            fragment.removeItemDecorations()
            textTemplateRecyclerView?.addItemDecoration(TextTemplateSpacingDecoration(view.context!!, TAB_STYLE1))

            val templateItems = TextTemplateViewModel.refreshTemplateItems(view.context!!)
            fragment.adapter?.let {
                it.setItems(templateItems)
                it.selectedUid = fragment.selectedItemUid
                it.notifyDataSetChanged()
            }
            // Setting selectedPosition works here because a nested class can use the companion's
            // private setter.
            selectedPosition = 0
            textTemplateRecyclerView?.scrollToPosition(0)

            // 统计tab点击
            PremiumPlanLog.logOperationDefault(1, 90, "", 99, AppChannelUtils.getChannel())
            TextEvent.logAct(16, 15, fragment.fromSource)
        }
    }
    /**
     * Switches to the style grid. Each entry's font family is queued for download, and each entry
     * gets its thumbnail by position.
     */
    public class SecondTemplateTabClickListener(private val view: View, private val fragment: FragmentTextTemplate) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The style tab is selected here, while the other listener selects the image text tab.
            fragment.highlightTab(TAB_STYLE1)
            fragment.dismissPanel()

            val textTemplateRecyclerView = view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
            textTemplateRecyclerView?.layoutManager = GridLayoutManager(fragment.activity, 2)
            fragment.removeItemDecorations()
            textTemplateRecyclerView?.addItemDecoration(TextTemplateSpacingDecoration(view.context!!, TAB_STYLE1))

            // The thumbnail lookup by index requires textStyleThumbList to have at least as many
            // entries as this list.
            val textTemplateList = fragment.buildTextTemplateList()
            textTemplateList?.forEachIndexed { index, item ->
                fragment.fontChannel.trySend(item.attrib.fontFamily)
                item.index = textStyleThumbList[index]
            }

            fragment.adapter?.let {
                it.setItems(textTemplateList)
                it.selectedUid = fragment.selectedItemUid
                it.notifyDataSetChanged()
            }
            selectedPosition = 0
            textTemplateRecyclerView?.scrollToPosition(0)

            TextEvent.logAct(15, 14, fragment.fromSource)
        }
    }

    /**
     * Sends an image entry with its list index; a tap is dropped when the click loop is not
     * waiting.
     */
    internal class BoundItemClickListener(private val channel: SendChannel<Triple<Int, GridCell, Int>>, private val item: GridCell, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            channel.trySend(Triple(TYPE_IMAGE, item, index))
        }
    }

    /**
     * Reads item.element when clicked, so the event carries whatever entry the reference holds at
     * that moment.
     */
    private class SecondStyleItemClickListener(private val channel: SendChannel<Triple<Int, DefaultTemplateItem, Int>>, private val item: Ref.ObjectRef<DefaultTemplateItem>, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            channel.trySend(Triple(TYPE_STYLE, item.element, index))
        }
    }

    /**
     * Same as SecondStyleItemClickListener: a TYPE_STYLE event with the entry the reference holds
     * when tapped.
     */
    private class StyleItemClickListener(private val channel: SendChannel<Triple<Int, DefaultTemplateItem, Int>>, private val item: Ref.ObjectRef<DefaultTemplateItem>, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            channel.trySend(Triple(TYPE_STYLE, item.element, index))
        }
    }


}
