/*
 * Shows the user's saved search history and a set of trending labels as two tag clouds, and runs a
 * search when a tag is tapped. newInstance stores the trending labels and an impression flag in
 * the arguments, and onCreateView reads them back and fills both clouds through showTags. Tag taps
 * reach onTagSelected, which logs the tap and forwards the keyword to the host SearchActivity.
 * setTrendingTags refills the trending cloud later without logging another impression, and it
 * needs the view to exist first.
 */
package com.bravonex.app.store.ui.search

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bravonex.app.R
import com.bravonex.app.store.ui.SearchActivity
import com.bravonex.baselib.gridlog.SearchLog
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.view.TagCloudLinkView

class SearchHistoryFragment : Fragment(), TagCloudLinkView.TagSelectListener {
    private lateinit var titleView: TextView
    private lateinit var contentView: TagCloudLinkView
    private lateinit var trendingView: TagCloudLinkView
    private var reportImpression: Boolean = false
    private var topLabels = ArrayList<String>()
    companion object {
        // Argument keys must match those read in onCreateView.
        fun newInstance(toplabels: List<String>, reportImpression: Boolean): SearchHistoryFragment {
            val fragment = SearchHistoryFragment()
            var args = Bundle()
            args.putStringArrayList("toplabels", ArrayList(toplabels))
            args.putBoolean("reportImp", reportImpression)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.search_history_fragment, container, false)
        titleView= root.findViewById(R.id.title_search_history)
        contentView = root.findViewById(R.id.content_search_history)
        trendingView = root.findViewById(R.id.content_trending)

        // A missing or empty list keeps the default empty list.
        val label = arguments?.getStringArrayList("toplabels")
        if (!label.isNullOrEmpty()) {
            topLabels = label
        }
        // Without arguments the flag stays false and no impression is reported.
        arguments?.getBoolean("reportImp")?.let {
            reportImpression = it
        }

        val list = AppPreferences.getInstance().searchHistoryList
        // History tags carry TYPE_MATERIAL and trending tags TYPE_STYLE; the type comes back in
        // onTagSelected for the tap log.
        showTags(contentView, list, SearchLog.TYPE_MATERIAL, true)
        showTags(trendingView, topLabels, SearchLog.TYPE_STYLE, true)
        return root
    }

    /**
     * Clears the cloud, sets its type, adds one inflated tag per keyword and draws them; the tag
     * view and the keyword are registered together.
     */
    private fun showTags(contentView: TagCloudLinkView, list: List<String>, type: Byte, report: Boolean) {
        contentView.removeAllTags()
        contentView.setType(type)

        if (list.isEmpty()) {
            // An empty history hides its section; other tag views go on with no tags
            if (contentView == this@SearchHistoryFragment.contentView) {
                titleView.visibility = View.GONE
                this@SearchHistoryFragment.contentView.visibility  = View.GONE
                return
            }
        }

        // An impression (ACT_ONE) is logged only when the fragment was created with the flag and
        // the caller allows it; setTrendingTags passes false.
        if (reportImpression && report) {
            var log = SearchLog(type, SearchLog.ACT_ONE)
            log.report()
        }
        // Without an attached activity no tags are added, so the cloud stays cleared.
        activity?.let {
            var inflator = LayoutInflater.from(it)

            for (keyword in list) {
                var tag = inflator.inflate(R.layout.item_search_history, null)
                tag.findViewById<TextView>(R.id.search_history_item).text = keyword
                contentView.addTag(tag, keyword)
            }

            contentView.setOnTagSelectListener(this)
            contentView.drawTags()
        }
    }

    override fun onTagSelected(tag: View?, keyword: String, type: Byte) {
        Log.d("SearchHistoryFragment", "key word:${keyword}")

        // Every tap is logged as ACT_TWO with the tapped cloud's type before the search starts.
        var log = SearchLog(type, SearchLog.ACT_TWO)
        log.report()

        (activity as? SearchActivity)?.let {
            it.search(keyword)
        }
    }

    /**
     * Uses trendingView, so this must only be called after onCreateView has set it.
     */
    fun setTrendingTags(list: List<String>) {
        showTags(trendingView, list, SearchLog.TYPE_STYLE, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
