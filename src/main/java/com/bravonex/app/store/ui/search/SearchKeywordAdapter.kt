/*
 * Shows keyword strings as tappable rows. Every bound row sends its click to the adapter itself,
 * which reads the keyword back from the row's text view and passes it to the listener given at
 * construction.
 */
package com.bravonex.app.store.ui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravonex.app.R

class SearchKeywordAdapter(private val context: Context, private var list: List<String>, private val listener: OnKeywordClickListener): RecyclerView.Adapter<SearchKeywordAdapter.KeywordViewHolder>(),
    View.OnClickListener {

    interface OnKeywordClickListener {
        fun onKeywordClick(keyword: String)
    }

    inner class KeywordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val keywordText: TextView? = itemView.findViewById(R.id.keyword_text)
        val keywordItem : View? = itemView.findViewById(R.id.keyword_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeywordViewHolder {
        return KeywordViewHolder(LayoutInflater.from(context).inflate(R.layout.search_keyword_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: KeywordViewHolder, position: Int) {
        holder.keywordText?.text = list[position]
        holder.keywordItem?.setOnClickListener(this)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Reads the label from inside the clicked row rather than by position; a missing view or text
     * becomes the string "null" through Kotlin's nullable toString, and that is still passed on.
     */
    override fun onClick(view: View?) {
        val text: String = view?.findViewById<TextView>(R.id.keyword_text)?.text.toString()
        listener.onKeywordClick(text)
    }

    /**
     * Only swaps the list; the rows change once RecyclerView is told the data changed.
     */
    fun setKeywords(newlist: List<String>) {
        list = newlist
    }

}
