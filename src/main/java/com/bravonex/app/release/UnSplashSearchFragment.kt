/*
 * Shows a photo search screen backed by UnsplashRepository: a text field plus a list of recent
 * searches and trending tags. A successful result is handed back through `continuation`, and then
 * the fragment closes itself. onCreateView inflates the layout and calls initView, which wires the
 * field's listeners and builds the list; monitorClick then starts a coroutine that reads row taps
 * from clickChannel and turns them into searches or history removals. searchPhoto checks the
 * network, queries the repository, saves the history and then shows results, a no-result note or
 * an error panel. Every coroutine runs in `scope` and is cancelled in onDestroyView.
 */
package com.bravonex.app.release

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bravonex.app.R
import com.bravonex.app.infoc.gridplus.PickPhotoReport
import com.bravonex.app.release.imageselector.ImageSearchResult
import com.bravonex.baselib.isNull
import com.bravonex.baselib.common.CommonBaseFragmentEx
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.unsplash.apiservice.UnsplashRepository
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.view.IconFontTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class UnSplashSearchFragment : CommonBaseFragmentEx(), CoroutineScope {
    /**
     * Saves the shortened list before calling buildItems, because buildItems reloads searchHistory
     * from UnsplashRepository. Rebuilding first would bring the removed entry back.
     */
    private fun removeHistoryEntry(event: RemoveItemEvent) {
        if (searchHistory.contains(event.text)) {
            searchHistory.remove(event.text)
        }
        UnsplashRepository.saveTags(searchHistory)
        buildItems()
    }


    private var activity: FragmentActivity? = null
    /**
     * launch calls in this class go through this context, so they run on MainScope's main-thread
     * dispatcher and are cancelled together in onDestroyView.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = MainScope()

    private var rootView: ViewGroup? = null


    private var adapter: SearchAdapter? = null

    /**
     * This is the in-memory copy of the saved tags, most recent first. buildItems replaces it with
     * a freshly loaded list each time it runs.
     */
    private var searchHistory = arrayListOf<String>()

    /**
     * Adapter click listeners send into this channel and monitorClick drains it. It is created
     * with no buffer, so a trySend is delivered only while the loop is waiting in its for.
     */
    private val clickChannel = Channel<SearchItem>()
    /**
     * Set from outside. It is resumed only when a search returns at least one photo.
     */
    var continuation: Continuation<ImageSearchResult>? = null

    /**
     * Read in onCreate for the report and in initView to prefill the field. It takes effect only
     * if it is set before those run.
     */
    var keyword: String = ""


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentActivity) {
            this.activity = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.warn("onCreate")
        PickPhotoReport(PickPhotoReport.currentPageType(), 42.toByte(), keyword).submit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // initView must run after this assignment, because it returns at once when rootView is
        // null.
        rootView = inflater.inflate(R.layout.unsplash_search_fragment_layout, container, false) as? ViewGroup
        initView()


        monitorClick()

        return rootView
    }

    private fun monitorClick() {
        // The loop runs until onDestroyView cancels the scope's children. Each tap is handled
        // fully, including the start of its search, before the next item is received.
        launch {
            for (item in clickChannel) {

                when (item) {
                    is SearchTrendItem -> {
                        PickPhotoReport(PickPhotoReport.currentPageType(), 45.toByte(), item.text).submit()
                        searchPhoto(item.text, false)
                    }
                    is SearchContentItem -> {
                        PickPhotoReport(PickPhotoReport.currentPageType(), 44.toByte(), item.text).submit()
                        searchPhoto(item.text, true)
                    }
                    is RemoveItemEvent -> {
                        removeHistoryEntry(item)
                    }

                }
            }
        }
    }

    open class SearchItem

    class SearchTitleItem(val title: String) : SearchItem()
    class SearchContentItem(val text: String) : SearchItem()
    class SearchTrendItem(val text: String) : SearchItem()
    /**
     * Sent by a history row's remove control, carrying that row's text and its position at bind
     * time.
     */
    class RemoveItemEvent(val text: String, private val position: Int) : SearchItem()

    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = itemView.findViewById(R.id.text)
        val removeView: View = itemView.findViewById(R.id.textRemove)
    }

    class TrendViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = itemView.findViewById(R.id.text)
        val removeView: View = itemView.findViewById(R.id.textRemove)
    }

    /**
     * Renders the flat list built by buildItems. Each row's kind is chosen from the class of its
     * item, and row taps are forwarded to clickItemChannel instead of being handled here.
     */
    class SearchAdapter(private var items: ArrayList<SearchItem>, private val clickItemChannel: Channel<SearchItem>) : androidx.recyclerview.widget.RecyclerView.Adapter<ViewHolder>() {
        fun getClickChannel(): Channel<SearchItem> {
            return clickItemChannel
        }

        fun setItems(items: ArrayList<SearchItem>) {
            // Only swaps the list; the caller must call notifyDataSetChanged for rows to refresh.
            this.items = items
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            when (viewType) {
                TYPE_TITLE -> {
                    return TitleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.unsplash_search_title_item, parent, false))
                }
                TYPE_CONTENT -> {
                    return HistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.unsplash_search_result_item, parent, false))
                }
                TYPE_TREND -> {
                    return TrendViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.unsplash_search_result_item, parent, false))
                }
                else -> {
                    return TitleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.unsplash_search_result_item, parent, false))
                }
            }

        }

        override fun getItemViewType(position: Int): Int {
            // Any SearchItem subclass not listed here is drawn as a history row.
            return when (items[position]) {
                is SearchTitleItem -> {
                    TYPE_TITLE
                }
                is SearchContentItem -> {
                    TYPE_CONTENT
                }
                is SearchTrendItem -> {
                    TYPE_TREND
                }
                else -> {
                    TYPE_CONTENT
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val viewType = getItemViewType(position)

            // Checks both the view type and the holder class before the cast, so a mismatched
            // holder is left unbound instead of throwing.
            if (viewType == TYPE_TITLE) {
                if (holder is TitleViewHolder) {
                    val titleItem = items[position] as SearchTitleItem
                    holder.textView.text = titleItem.title
                }
            } else if (viewType == TYPE_CONTENT) {
                if (holder is HistoryViewHolder) {
                    val contentItem = items[position] as SearchContentItem
                    holder.textView.text = contentItem.text
                    holder.textView.setOnClickListener {
                        clickItemChannel.trySend(contentItem)
                    }
                    holder.removeView.visibility = View.VISIBLE
                    // The remove listener captures the entry's text, so a tap removes that text
                    // from history no matter where the row has since moved.
                    holder.removeView.setOnClickListener {
                        clickItemChannel.trySend(RemoveItemEvent(contentItem.text, position))
                    }
                }
            } else if (viewType == TYPE_TREND) {
                if (holder is TrendViewHolder) {
                    val trendItem = items[position] as SearchTrendItem
                    holder.textView.text = trendItem.text
                    holder.textView.setOnClickListener {
                        clickItemChannel.trySend(trendItem)
                    }
                    // Trend rows use the same layout as history rows, so the remove control in
                    // that layout is hidden here.
                    holder.removeView.visibility = View.GONE

                }
            }
        }

    }

    private fun initView() {
        // Shadows the field with a non-null local, so the rest of the method can use rootView
        // without null checks.
        val rootView = rootView ?: return

        rootView.findViewById<EditText>(R.id.searchBarText)?.setOnClickListener {
            showKeyboard()
        }

        rootView.findViewById<EditText>(R.id.searchBarText)?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        rootView.findViewById<EditText>(R.id.searchBarText).addTextChangedListener(textWatcher)
        // Pressing the keyboard's search action is handled by SearchEditorListener, which receives
        // this fragment so it can call searchPhoto.
        rootView.findViewById<EditText>(R.id.searchBarText).setOnEditorActionListener(SearchEditorListener(rootView, this))

        // setText triggers the textWatcher attached above, just as typed text would.
        rootView.findViewById<EditText>(R.id.searchBarText)?.setText(keyword)
        rootView.findViewById<EditText>(R.id.searchBarText)?.requestFocus()
        // On the main dispatcher this block is posted instead of run inline, so the keyboard is
        // requested after onCreateView returns.
        launch {
            if (NetworkUtils.isNetworkAvailable()) {
                showKeyboard()
            }
        }
        rootView.findViewById<IconFontTextView>(R.id.searchBarCancelText)?.setOnClickListener(SearchCancelTextListener(rootView))



        rootView.findViewById<TextView>(R.id.searchBarCancel)?.setOnClickListener {
            hideKeyboard()
            removeSelfFromActivity()
        }

        val layoutManager = LinearLayoutManager(rootView.context)
        layoutManager.orientation = RecyclerView.VERTICAL
        rootView.findViewById<RecyclerView>(R.id.searchContent).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.searchContent).addItemDecoration(SearchItemDecoration())

        // buildItems must run before the next line, because on first use it is what creates the
        // adapter.
        buildItems()
        rootView.findViewById<RecyclerView>(R.id.searchContent).adapter = adapter

        // The message panel starts hidden and is shown only when there is no connection.
        this.rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.GONE

        if (!NetworkUtils.isNetworkAvailable()) {
            this.rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.searchMsg1)?.text = context?.resources?.getString(R.string.intl_pg_error_no_internet)
            rootView.findViewById<TextView>(R.id.searchMsg2)?.text = context?.resources?.getString(R.string.search_material_online)
        }

    }

    /**
     * Builds the rows in a fixed order. For saved tags [x, y] and default tags [p, q], it gives
     * history title, x, y, trending title, p, q. When there are no saved tags, the history title
     * is left out, but the trending section is always added.
     */
    private fun buildItems() {
        if (isUnavailable()) {
            return
        }
        val items = arrayListOf<SearchItem>()
        // Reloads from storage, so any history change must already be saved by
        // UnsplashRepository.saveTags before this call.
        searchHistory = UnsplashRepository.loadSavedTags()
        if (searchHistory.size > 0) {
            val historyTitle = resources.getString(R.string.search_material_searchhistory)
            items.add(SearchTitleItem(historyTitle))
            for (tag in searchHistory) {
                items.add(SearchContentItem(tag))
            }
        }

        val trending = resources.getString(R.string.search_material_trending)
        items.add(SearchTitleItem(trending))
        for (tag in UnsplashRepository.defaultTags) {
            items.add(SearchTrendItem(tag))
        }

        // The adapter is created once and reused, keeping the instance attached to the
        // RecyclerView in initView.
        if (isNull(adapter)) {
            adapter = SearchAdapter(items, clickChannel)
        } else {
            adapter?.setItems(items)
        }
        adapter?.notifyDataSetChanged()

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The default saveHistory is true, so callers that omit it add the text to history.
     */
    private fun searchPhoto(text: String, saveHistory: Boolean = true) {
        rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.GONE
        val isNetworkAvailable = NetworkUtils.isNetworkAvailable()
        // When offline, only the message panel is updated and no request is made.
        if (!isNetworkAvailable) {
            rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.searchMsg1)?.text = context?.resources?.getString(R.string.intl_pg_error_no_internet)
            rootView?.findViewById<TextView>(R.id.searchMsg2)?.text = context?.resources?.getString(R.string.search_material_online)
            return
        }

        hideKeyboard()
        launch {
            val result = UnsplashRepository.searchPhoto(text, 1)
            // Both the no-result text and the message panel are cleared before the new outcome
            // decides which one, if any, is shown.
            rootView?.findViewById<TextView>(R.id.searchNoResult)?.visibility = View.GONE
            rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.GONE
            // A code of 0 means the request succeeded. A success with total 0 goes to the
            // no-result branch, and any other code goes to the error panel.
            if (result.code == 0) {
                if (result.total > 0) {
                    try {
                        val searchResult = ImageSearchResult.SUCCESS(result, text)
                        // The history update moves the text to the front and then trims the list
                        // to three. From [a, b, c], searching d gives [d, a, b, c] and then [d, a,
                        // b]; searching b gives [b, a, c] with nothing trimmed.
                        if (saveHistory) {
                            if (searchHistory.contains(text)) {
                                searchHistory.remove(text)
                            }

                            searchHistory.add(0, text)
                            if (searchHistory.size > 3) // keep at most three history entries
                            {
                                searchHistory.removeAt(3)
                            }
                            UnsplashRepository.saveTags(searchHistory)
                            buildItems()
                        }
                        // Hands the result to whoever set continuation before the report is sent
                        // and the fragment removes itself below.
                        continuation?.resumeWith(Result.success(searchResult))
                    } catch (e: Exception) {
                    }

                    PickPhotoReport(PickPhotoReport.currentPageType(), 43.toByte(), text).submit()
                    hideKeyboard()
                    removeSelfFromActivity()
                } else {
                    // The list is rebuilt from storage, and the no-result note is shown under it.
                    buildItems()

                    rootView?.findViewById<TextView>(R.id.searchNoResult)?.visibility = View.VISIBLE
                }
            } else {
                try {
                    val searchResult = ImageSearchResult.ERROR(result)
                    rootView?.findViewById<ConstraintLayout>(R.id.searchMsgMain)?.visibility = View.VISIBLE
                    // The network is checked again here, so a failure with no connection shows the
                    // offline text and any other failure shows the generic error text.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        rootView?.findViewById<TextView>(R.id.searchMsg1)?.text = context?.resources?.getString(R.string.intl_pg_error_no_internet)
                        rootView?.findViewById<TextView>(R.id.searchMsg2)?.text = context?.resources?.getString(R.string.search_material_online)
                    } else {
                        rootView?.findViewById<TextView>(R.id.searchMsg1)?.text = context?.resources?.getString(R.string.search_material_errortitle)
                        rootView?.findViewById<TextView>(R.id.searchMsg2)?.text = context?.resources?.getString(R.string.search_material_errorsub)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    private val textWatcher: SearchTextWatcher = SearchTextWatcher()

    private inner class SearchTextWatcher : TextWatcher {
        private var hasText = false

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // Text ending in a newline is searched without it and saved to history. For example,
            // "cats\n" searches "cats".
            if (charSequence.isNotEmpty() && charSequence.subSequence(charSequence.length - 1, charSequence.length).toString().lowercase() == "\n") {
                searchPhoto(charSequence.subSequence(0, charSequence.length - 1).toString(), true)
                return
            }
            // trims whitespace from both ends to see whether any text is left
            val text = charSequence.toString()
            // The loop moves trimStart forward past characters with code 32 or below, then moves
            // trimEnd back. For "  ab ", trimStart stops at 2, trimEnd stops at 3, and "ab"
            // remains, so hasText is true. For "  " or "", the range is empty, so hasText is
            // false.
            var trimEnd = text.length - 1
            var trimStart = 0
            var startFound = 0
            while (trimStart <= trimEnd) {
                val isBlank = text[if (startFound == 0) trimStart else trimEnd].code <= 32
                if (startFound == 0) {
                    if (isBlank.not()) {
                        startFound = 1
                        continue
                    } else {
                        trimStart += 1
                        continue
                    }
                } else {
                    if (isBlank.not()) {
                        break
                    } else {
                        trimEnd -= 1
                        continue
                    }
                }
            }
            hasText = text.subSequence(trimStart, trimEnd + 1).toString().isNotEmpty()
        }

        override fun afterTextChanged(editable: Editable) {
            val selectionEnd = rootView?.findViewById<EditText>(R.id.searchBarText)?.selectionEnd ?: 0
            val textLength = editable.length
            if (textLength > 10000) {
                val shortStr = editable.toString().substring(0, 1000)
                rootView?.findViewById<EditText>(R.id.searchBarText)?.setText(shortStr)
                rootView?.findViewById<EditText>(R.id.searchBarText)?.setSelection(shortStr.length)
            } else if (selectionEnd <= 1) {
            } else {
                val strBuilder = StringBuilder()
            }
        }
    }


    private class SearchEditorListener(private val group: ViewGroup, private val fragment: UnSplashSearchFragment) : TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
            // Returning false for other actions leaves them to the default handling, while
            // returning true marks the search action as consumed.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false
            }

            val text = group.findViewById<EditText>(R.id.searchBarText)
            if (text != null) {
                // Empty text is not searched but the action is still consumed. Text made only of
                // spaces has a length above 0, so it is searched.
                if ((text.text.let { it?.length } ?: 0) > 0) {
                    fragment.searchPhoto(group.findViewById<EditText>(R.id.searchBarText)?.text.toString(), true)
                }
            }

            return true
        }
    }

    private class SearchCancelTextListener(private val group: ViewGroup) : View.OnClickListener {
        override fun onClick(v: View) {
            // Clearing the field goes through setText, so textWatcher runs on the empty text.
            group.findViewById<EditText>(R.id.searchBarText)?.setText("")
        }
    }

    private class SearchItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Every row gets zero offsets, so rows sit directly against each other.
            outRect.set(0, 0, 0, 0)
        }
    }


    private fun showKeyboard() {
        // The field is made focusable and focused before showSoftInput, because the keyboard is
        // shown for the view that has focus.
        rootView?.findViewById<EditText>(R.id.searchBarText)?.let {
            it.isFocusable = true
            it.requestFocus()
        }
        getActivity()?.let {
            val manager = it.getSystemService(Context.INPUT_METHOD_SERVICE)
            if (manager is InputMethodManager) {
                rootView?.findViewById<EditText>(R.id.searchBarText)?.let {
                    manager.showSoftInput(it, 1)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Cancels only the children, so MainScope stays usable and a recreated view can launch its
        // click loop and searches again.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    fun hideKeyboard() {
        getActivity()?.let {
            val manager = it.getSystemService(Context.INPUT_METHOD_SERVICE)
            if (manager is InputMethodManager) {
                rootView?.findViewById<EditText>(R.id.searchBarText)?.let {
                    manager.showSoftInput(it, 1)
                }
                // The keyboard is hidden through the field's window token. If rootView or the
                // field is missing, a null token is passed.
                manager.hideSoftInputFromWindow(rootView?.findViewById<EditText>(R.id.searchBarText)?.windowToken, 0)
            }
        }
    }

    /**
     * getItemViewType and onCreateViewHolder both switch on these TYPE values, so each must keep a
     * distinct value.
     */
    companion object {
        val TAG = "UnSplashSearchFragment"

        // view 类型
        val TYPE_TITLE = 0
        val TYPE_CONTENT = 1
        val TYPE_TREND = 2
    }
}
