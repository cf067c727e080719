/*
 * Shows search results in a three-column grid. When it is built with a non-empty keyword, it also
 * reveals a no-result message and a recommendation area. create must set the items and keyword
 * before the view is created, since setupViews reads both. A tapped result's category index is
 * forwarded to the hosting activity when that activity is a SearchActivity.
 */
package com.bravonex.app.store.ui.search

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravonex.app.R
import com.bravonex.app.store.ui.SearchActivity
import com.bravonex.baselib.search.SearchResults

class SearchResultFragment: Fragment(), SearchResultAdapter.OnResultClickListener {

    private lateinit var search_result_list: RecyclerView
    private lateinit var searchResultListAdapter: SearchResultAdapter

    private var items: List<SearchResults.SearchResultItem> = ArrayList()
    private var keyword = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(activity).inflate(R.layout.search_result_fragment, container, false)

        search_result_list = view.findViewById(R.id.search_result_list)

        setupViews(view)

        return view
    }

    private fun setupViews(view: View) {
        // Runs only while the fragment has a context; otherwise no adapter or layout manager is
        // set on the list.
        context?.let {
            // With an empty keyword, both containers keep whatever visibility the layout gives
            // them.
            if(!TextUtils.isEmpty(keyword)) {
                view.findViewById<RelativeLayout>(R.id.no_result_container).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.no_result_text).text = view.resources.getString(R.string.search_sticker_no_result,keyword)
                view.findViewById<RelativeLayout>(R.id.recommend_result_container).visibility = View.VISIBLE
            }
            searchResultListAdapter = SearchResultAdapter(it,items)
            search_result_list.adapter = searchResultListAdapter
            val layoutManager = GridLayoutManager(it,3)
            search_result_list.layoutManager = layoutManager
            searchResultListAdapter.setListener(this)
        }
    }

    /**
     * The category index is the one the adapter set on the item, not the row position in the list.
     */
    override fun onResultClick(categoryIndex: Int) {
        // Any other host activity ignores the click.
        if(activity is SearchActivity) {
            (activity as SearchActivity).setStickerCategory(categoryIndex)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * noResult becomes the keyword shown in the no-result message; an empty string keeps that
         * message hidden.
         */
        fun create(itemList: List<SearchResults.SearchResultItem>,noResult: String): SearchResultFragment {
            val fragment = SearchResultFragment()
            fragment.items = itemList
            fragment.keyword = noResult
            return fragment
        }
    }

}
