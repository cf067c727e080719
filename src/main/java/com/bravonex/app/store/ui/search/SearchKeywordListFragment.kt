/*
 * Shows a vertical list of keyword suggestions and runs a search when one is tapped. newInstance
 * puts the list into the arguments, and onCreateView builds a SearchKeywordAdapter over it with
 * this fragment as its click listener. setKeywords swaps the list later and refreshes the whole
 * adapter. A click goes to onKeywordClick, which passes the keyword to the host SearchActivity.
 */
package com.bravonex.app.store.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.store.ui.SearchActivity

class SearchKeywordListFragment : Fragment(), SearchKeywordAdapter.OnKeywordClickListener {
    private lateinit var recyclerView: RecyclerView
    private var adapter: SearchKeywordAdapter? = null
    private var keywords = ArrayList<String>()

    companion object {
        fun newInstance(list: ArrayList<String>) : SearchKeywordListFragment {
            val fragment = SearchKeywordListFragment()

            var args = Bundle()
            // The list is stored by reference in the Bundle, under the key read back in
            // onCreateView.
            args.putStringArrayList("list", list)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.search_keyword_list_fragment, container, false)
        recyclerView = root.findViewById(R.id.search_autocomplete_list)

        val lists = arguments?.getStringArrayList("list")
        lists?.let {
            keywords = it
        }
        // Without a context no adapter is made and the list stays empty on screen.
        context?.let {
            adapter = SearchKeywordAdapter(it, keywords, this)
        }
        recyclerView.adapter = adapter

        val linearManager = LinearLayoutManager(activity)
        linearManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearManager

        return root
    }

    /**
     * Does nothing when the host is not a SearchActivity.
     */
    override fun onKeywordClick(keyword: String) {
        (activity as? SearchActivity)?.let {
            it.search(keyword)
        }
    }

    /**
     * Before onCreateView the adapter is null, so only the field changes; afterwards the adapter
     * gets the new list and redraws all rows.
     */
    fun setKeywords(newlist: ArrayList<String>) {
        keywords = newlist
        adapter?.setKeywords(keywords)
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
