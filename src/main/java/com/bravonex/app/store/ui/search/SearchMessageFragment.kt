/*
 * Shows a title and message for the search screen, or a loading spinner when both are empty.
 * newInstance stores the two strings in the arguments, and onCreateView puts them into the text
 * views and decides whether the spinner is visible.
 */
package com.bravonex.app.store.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bravonex.app.R

class SearchMessageFragment : Fragment() {
    companion object {
        fun newInstance(title: String, content: String): SearchMessageFragment {
            val fragment = SearchMessageFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("content", content)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.search_message_fragment, container, false)
        val title = arguments?.getString("title")
        val content = arguments?.getString("content")

        val titleView = root.findViewById<TextView>(R.id.title)
        titleView.text = title
        val contentView = root.findViewById<TextView>(R.id.content)
        contentView.text = content
        val loadingProgress = root.findViewById<ProgressBar>(R.id.loading_progress)
        // newInstance("", "") shows only the spinner with blank text; if either string has text,
        // the spinner is hidden.
        if (title.isNullOrEmpty() && content.isNullOrEmpty()) {
            loadingProgress.visibility = View.VISIBLE
        } else {
            loadingProgress.visibility = View.GONE
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
