/*
 * Runs a sticker search screen with a text field and one child fragment at a time in
 * fragment_container. fragmentReplace swaps that child and records the matching SearchState. When
 * the field is empty, typing shows the search history; otherwise it shows a keyword list, filled
 * from cached labels or, when none match, from a remote autocomplete request. The done action runs
 * search, which asks SearchManager for results, and its callbacks use currentKeyword and state to
 * drop stale answers. showStickerPreview opens a preview dialog for a sticker from the observed
 * list and finishes the activity when the sticker is used.
 */
package com.bravonex.app.store.ui

import android.content.Context
import android.content.Intent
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.resources.sticker.StickerInfo
import com.bravonex.app.resources.sticker.StickerList
import com.bravonex.app.resources.sticker.StickerListLiveData
import com.bravonex.app.resources.sticker.StickerResourceManager
import com.bravonex.app.store.ui.adapter.DetailItemAdapter
import com.bravonex.app.store.ui.search.SearchHistoryFragment
import com.bravonex.app.store.ui.search.SearchKeywordListFragment
import com.bravonex.app.store.ui.search.SearchMessageFragment
import com.bravonex.app.store.ui.search.SearchResultFragment
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.search.SearchLabelsResponse
import com.bravonex.baselib.search.SearchManager
import com.bravonex.baselib.search.SearchResponse
import com.bravonex.baselib.search.SearchResults
import com.bravonex.baselib.search.SearchSuggestionsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements SearchListener to receive the callbacks of the requests it starts, and delegates
 * CoroutineScope to MainScope, so launch here runs on the main thread.
 */
class SearchStickerFragment : CommonBaseFragment(), View.OnClickListener,
    SearchManager.SearchListener, CoroutineScope by MainScope() {
    /**
     * The child last committed by fragmentReplace; the casts in onSearchResponse and onTextChanged
     * rely on it matching state.
     */
    private var currentFragment: Fragment? = null
    /**
     * Assigned in setupListeners, so showSoftInput and search see null before that.
     */
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Latest list emitted by StickerListLiveData; while it is null, findStickerById returns null.
     */
    private var stickerList: StickerList? = null
    /**
     * Holds the delayed keyboard coroutine started in onViewCreated, cancelled in onDestroy.
     */
    private var searchJob: Job? = null

    /**
     * Labels keyed by language, replaced as a whole when a labels response carries them; read by
     * findMatchingKeywords and search.
     */
    private val keywordLabels = mutableMapOf<String, MutableList<String>>()
    /**
     * Seeded from preferences when the fragment is built and refilled in place from topLabels;
     * search sends its first entry when the keyword hits no known label.
     */
    private val trendingList: MutableList<String> = AppPreferences.getInstance().searchDefaultTrendingList
    /**
     * Last text handed to findMatchingKeywords or search; responses for any other keyword count as
     * stale.
     */
    private var currentKeyword = ""
    private var state = SearchState.NONE
    /**
     * Looks the view up on every access, so it throws once the fragment has no view.
     */
    private val edit_text: EditText get() = requireView().findViewById(R.id.edit_text)
    private val title_clear_keyword: View get() = requireView().findViewById(R.id.title_clear_keyword)
    /**
     * One shared instance; sortByRelevance sets its keyword before each sort.
     */
    private val relevanceComparator = RelevanceComparator("")
    /**
     * Read from the activity intent's byte extra "source", 0 when absent, and passed to the
     * preview dialog.
     */
    private var source: Byte = 0

    /**
     * LOADING makes onTextChanged ignore typing; AUTOCOMPLETE tells callbacks that a keyword list
     * is the current child.
     */
    private enum class SearchState(val value: Int) {
        NONE(0), HISTORY(1), AUTOCOMPLETE(2), RESULT(3), LOADING(4), NO_INTERNET(5), ERROR(6);

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_sticker, container, false)
    }

    /**
     * setupListeners runs first because it fetches the input method manager that showSoftInput
     * uses.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        source = activity?.intent?.getByteExtra("source", 0) ?: 0
        setupListeners()
        observeStickers()

        fragmentReplace(SearchHistoryFragment.newInstance(trendingList, true), SearchState.HISTORY)

        SearchManager.getInstance().addListener(this)

        searchJob = launch(Dispatchers.Main) {
            showSoftInput()
        }

    }

    /**
     * Suspends in delay, so cancelling searchJob before it resumes keeps it from touching the
     * view.
     */
    suspend fun showSoftInput() {
        // short delay before the keyboard is shown
        delay(200)
        edit_text?.requestFocus()
        inputMethodManager?.showSoftInput(edit_text, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onDestroy() {
        super.onDestroy()
        searchJob?.cancel()

    }

    /**
     * Handles three response kinds: labels update keywordLabels and trendingList, results swap in
     * the result fragment, and suggestions update a visible keyword list.
     */
    override fun onSearchResponse(response: SearchResponse, keyword: String) {
        if (response is SearchLabelsResponse) {
            if (response.data.labels != null) {
                keywordLabels.clear()
                keywordLabels.putAll(response.data.labels)
            }

            if (response.data.topLabels != null) {
                trendingList.clear()
                trendingList.addAll(response.data.topLabels)
                // The history fragment is refreshed and the list saved only while the activity is
                // alive; an empty topLabels still clears trendingList but saves nothing.
                if (trendingList.isNotEmpty() && currentFragment is SearchHistoryFragment && (activity != null && !activity!!.isFinishing)) {
                    (currentFragment as SearchHistoryFragment).setTrendingTags(trendingList)
                    AppPreferences.getInstance().searchDefaultTrendingList = trendingList
                }
            }
        } else if (response is SearchResults) {
            val results = response.data
            if (results.isNotEmpty()) {
                // For an answer to an older keyword, the field shows currentKeyword and the result
                // fragment gets it as correctKeyword. For example, a response for "ca" while
                // currentKeyword is "cat" shows "cat"; a matching keyword leaves correctKeyword
                // empty.
                var tempKeyword = keyword
                var correctKeyword = ""
                if (tempKeyword != currentKeyword) {
                    tempKeyword = currentKeyword
                    correctKeyword = tempKeyword
                }
                if (isAdded) {
                    // setText triggers onTextChanged, which returns early in LOADING; any keyword
                    // list it commits otherwise is replaced by the result fragment below.
                    try {
                        edit_text.setText(tempKeyword)
                        edit_text.setSelection(tempKeyword.length)
                        edit_text.clearFocus()
                    } catch (e: Exception) {

                    }
                    title_clear_keyword.visibility = View.VISIBLE
                    fragmentReplace(SearchResultFragment.create(results, correctKeyword), SearchState.RESULT)
                    // Saves the keyword the response was for, not the text now shown.
                    saveRecentKeyword(keyword)
                }
            }

        } else if (response is SearchSuggestionsResponse) {
            val result = response.data
            // Suggestions are kept only if they answer the current text while the keyword list is
            // shown; fragmentReplace sets AUTOCOMPLETE together with a SearchKeywordListFragment,
            // so the cast below holds.
            val keywords = if (currentKeyword != keyword || state != SearchState.AUTOCOMPLETE) null else result.keywords
            if (keywords != null) {
                (currentFragment as SearchKeywordListFragment).setKeywords(ArrayList(keywords))
            }

        }
    }

    /**
     * Only an errorCode equal to SearchManager.errorType swaps in the error message; other codes
     * leave the screen as is.
     */
    override fun onSearchError(e: Throwable, keyword: String, errorCode: Int) {
        if (errorCode == SearchManager.errorType) {
            if (isAdded) {
                fragmentReplace(
                    SearchMessageFragment.newInstance(
                        resources.getString(R.string.search_material_errortitle),
                        resources.getString(R.string.search_material_errorsub)
                    ),
                    SearchState.ERROR
                )
            }

        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            com.elmevia.collagemaker.R.id.title_clear_keyword -> edit_text.setText("")
        }
    }

    /**
     * Moves keyword to the front and drops an earlier copy, so it appears once. With 12 entries
     * after insertion, index 11 onward is cleared, leaving 11; with exactly 11 the cleared range
     * is empty.
     */
    private fun saveRecentKeyword(keyword: String) {
        val historyList = AppPreferences.getInstance().searchHistoryList
        historyList.remove(keyword)
        historyList.add(0, keyword)
        if (historyList.size > 10) {
            historyList.subList(11, historyList.size).clear()
        }

        AppPreferences.getInstance().searchHistoryList = historyList
    }

    /**
     * Ids are compared as strings; the result is null when no list has arrived yet or no id
     * matches.
     */
    private fun findStickerById(id: Int): StickerInfo? = stickerList?.find { it.id == id.toString() }

    fun finishWithSticker(sticker: StickerInfo) {
        activity?.setResult(101, Intent())
        activity?.finish()
    }

    fun showStickerPreview(id: Int) {
        val sticker = findStickerById(id)
        // The network check comes before the null check, so offline users see the network dialog
        // even for an unknown id.
        if (!NetworkUtils.isNetworkConnected(requireContext())) {
            NetworkUtils.showNetworkDialogWithClick(requireContext(), null)
            return
        }
        if (sticker == null) return

        val adapter = DetailItemAdapter(requireContext()).apply { setItems(arrayOf(sticker)) }
        val dlg = DetailPreviewDlgFragment.newInstanceWithTag(sticker, source, 1, adapter, null, object : BaseDetailDialog.SelectListener<StickerInfo> {
            override fun onDownloaded(item: StickerInfo?, filePath: String?) {
                // Records the download, then sets lockState by whether isFreeMaterial holds for
                // the item.
                if (item == null || filePath == null) return
                StickerResourceManager.markDownloaded(item, filePath)
                when (BaseResourcesInfo.isFreeMaterial(item)) {
                    true -> item.lockState = 4
                    false -> item.lockState = 5
                }
            }

            // Marks the package used, then closes the activity with result code 101 and an empty
            // Intent.
            override fun onUse(item: StickerInfo?) {
                if (item == null) return
                AppConfig.markUsed(item.packageName)
                finishWithSticker(item)
            }

        }, "999", false)
        DialogUtils.showDialog(requireActivity().supportFragmentManager, dlg, DetailPreviewDlgFragment.TAG)
    }

    /**
     * Sorts in place and returns the same list.
     */
    private fun sortByRelevance(keywords: ArrayList<String>, keyword: String): ArrayList<String> {
        relevanceComparator.keyword = keyword
        keywords.sortWith(relevanceComparator)
        return keywords
    }

    /**
     * Also sets currentKeyword, which onSearchResponse uses to reject stale suggestions. Labels in
     * the current language are matched as case-insensitive substrings, and all languages are
     * scanned only when that yields nothing. If the list is still empty, a remote autocomplete is
     * requested and the empty list is returned; suggestions arrive later through onSearchResponse.
     */
    private fun findMatchingKeywords(keyword: String): ArrayList<String> {
        val results = arrayListOf<String>()
        currentKeyword = keyword
        val language = DialogUtils.getLanguage()
        val labelList = keywordLabels[language]
        if (labelList != null) {
            for (label in labelList) {
                if (label.lowercase().contains(keyword.lowercase())) {
                    results.add(label)
                }
            }
        }

        if (results.size == 0) {
            for ((key, value) in keywordLabels) {
                println("$key -> $value")
                for (label in value) {
                    if (label.lowercase().contains(keyword.lowercase())) {
                        results.add(label)
                    }
                }
            }
        }


        if (results.isEmpty()) {
            SearchManager.getInstance().requestAutoComplete(keyword, this)
        } else {
            sortByRelevance(results, keyword)
        }
        return results
    }

    /**
     * Orders by the first position of keyword, earlier first, then by length, shorter first; an
     * empty string compares equal to anything. With keyword "cat", "cat" precedes "cats" (both at
     * 0, shorter wins), and "cats" precedes "my cat" (0 against 3).
     */
    private class RelevanceComparator(var keyword: String = ""):
        Comparator<String> {
        override fun compare(o1: String, o2: String): Int {
            if (o1.isEmpty() || o2.isEmpty()) return 0
            return when {
                o1.indexOf(keyword) > o2.indexOf(keyword) -> 1
                o1.indexOf(keyword) < o2.indexOf(keyword) -> -1

                o1.indexOf(keyword) == o2.indexOf(keyword) -> {
                    when {
                        o1.length > o2.length -> 1
                        o1.length < o2.length -> -1
                        else -> 0
                    }
                }

                else -> 0
            }

        }
    }

    /**
     * currentFragment and state change only after the commit call returns; if the activity is gone
     * or finishing, or the commit throws, both keep their old values.
     */
    private fun fragmentReplace(fragment: Fragment, newState: SearchState) {
        // allow state loss so a commit after the state is saved does not throw
        if (activity != null && (activity != null && !activity!!.isFinishing)) {
            try {
                childFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss()
                currentFragment = fragment
                state = newState
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Bound to viewLifecycleOwner, so updates stop when the view is destroyed.
     */
    private fun observeStickers() {
        // Update the list when the data changes
        StickerListLiveData.getInstance().observe(viewLifecycleOwner, Observer<StickerList> {
            stickerList = it
        })
    }

    /**
     * When offline, search shows the no-internet message and stops. Otherwise it shows an empty
     * message in LOADING, during which onTextChanged ignores typing until another fragment
     * replaces it.
     */
    fun search(keyword: String) {
        inputMethodManager?.hideSoftInputFromWindow(edit_text.windowToken, 0)
        if (!NetworkUtils.isNetworkConnected(context)) {
            fragmentReplace(
                SearchMessageFragment.newInstance(
                    resources.getString(R.string.intl_pg_error_no_internet),
                    resources.getString(R.string.search_material_online)
                ),
                SearchState.NO_INTERNET
            )
            return
        } else {
            fragmentReplace(SearchMessageFragment.newInstance("", ""), SearchState.LOADING)
        }

        // A case-insensitive exact match against any language's label searches the keyword alone,
        // as does an empty trendingList; otherwise trendingList[0] is passed too. For example,
        // with labels [Cat], "cat" searches alone, while "kitty" goes with the first trending
        // label.
        val keywordList = arrayListOf<String>()
        for (labelList in keywordLabels.entries) {
            keywordList.addAll(labelList.value)
        }
        currentKeyword = keyword
        var requestOnline = false
        keywordList.forEach {
            if (it.lowercase() == keyword.lowercase()) {
                requestOnline = true
            }
        }

        when {
            //hit default labels or no trending label yet, search online
            requestOnline || trendingList.isEmpty() -> SearchManager.getInstance().search(keyword, this)

            //not hit default labels, search online together with the first trending label
            else -> SearchManager.getInstance().search(keyword, this, trendingList[0])
        }
    }

    /**
     * Needs the view to exist, because edit_text and title_clear_keyword look it up.
     */
    private fun setupListeners() {
        inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (isUnavailable) return

                // Clearing the field goes back to history and hides the clear button.
                if (s != null && s.isEmpty()) {
                    fragmentReplace(SearchHistoryFragment.newInstance(trendingList, false), SearchState.HISTORY)
                    title_clear_keyword.visibility = View.INVISIBLE
                } else {
                    if (state == SearchState.LOADING) return

                    // Entering autocomplete commits a new keyword list; while already there, the
                    // existing list just receives the new matches.
                    if (state != SearchState.AUTOCOMPLETE) {
                        fragmentReplace(
                            SearchKeywordListFragment.newInstance(
                                findMatchingKeywords(s.toString())
                            ), SearchState.AUTOCOMPLETE
                        )
                        title_clear_keyword.visibility = View.VISIBLE
                    } else {
                        (currentFragment as SearchKeywordListFragment).setKeywords(findMatchingKeywords(s.toString()))
                        title_clear_keyword.visibility = View.VISIBLE
                    }
                }
            }
        })

        edit_text.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (isUnavailable) return false

                // Only the done action starts a search; returning false for other actions leaves
                // them to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    search(edit_text.text.toString())
                    return true
                }
                return false
            }
        })

        // onClick empties the field, and the text watcher then turns that into the history view.
        title_clear_keyword.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }
}
