/*
 * Shows and edits the shared preference store on one screen: a key and value form saves numeric
 * entries, and a list beneath shows every stored entry sorted by key. Saving tries the value as an
 * Int, then as a Float, and after a successful write asks the list adapter to redraw. The adapter
 * reads the whole store on each count and bind, so it keeps no copy of its own. Each row's buttons
 * either remove that key or copy its key and value back into the form for saving again.
 */
package com.bravonex.xiaoyunkong

import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.bravonex.baselib.R

class XiaoYunKongFragment : Fragment() {
    /**
     * Created on first use, which needs the fragment attached to a context; the first use comes
     * from a click or a list bind, after the view exists.
     */
    val prefs: SharedPreferences by lazy {
        PreferenceProvider.getPreferences(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_xiao_yun_kong, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both setup steps find views through requireView, so they can only run once the view has
        // been created.
        setupSaveButton()
        setupList()
    }

    private fun setupSaveButton() {
        val saveBtn: Button = requireView().findViewById(R.id.button)
        saveBtn.setOnClickListener { view ->
            val newKey: TextInputEditText = requireView().findViewById(R.id.new_key)
            // An empty key stops the save here, with the message shown both as a toast and as the
            // field layout's error.
            if (TextUtils.isEmpty(newKey.text.toString())) {
                Toast.makeText(requireContext(), "沒輸入KEY值", Toast.LENGTH_LONG).show()
                val newKeyLayout: TextInputLayout =
                    requireView().findViewById(R.id.new_key_layout)
                newKeyLayout.error = "沒輸入KEY值"
                return@setOnClickListener
            } else {
                val newValue: TextInputEditText = requireView().findViewById(R.id.new_value)
                // An empty value only reports the error and falls through; the empty string then
                // fails both number parses and ends at the failure toast.
                if (TextUtils.isEmpty(newValue.text.toString())) {
                    Toast.makeText(requireContext(), "沒輸入VALUE值", Toast.LENGTH_LONG).show()
                    val newValueLayout: TextInputLayout =
                        requireView().findViewById(R.id.new_value_layout)
                    newValueLayout.error = "沒輸入VALUE值"
                }
            }
            val newValue: TextInputEditText = requireView().findViewById(R.id.new_value)
            val key: String = newKey.text.toString()
            val value: String = newValue.text.toString()
            // Set only when one of the two writes below happens; still false after both attempts
            // means the value was not a number.
            var success = false
            // Store the value as an int if possible, otherwise as a float
            try {
                // For example "42" parses here and is stored as an Int, while "4.5" throws and
                // moves on to the Float attempt.
                val parsedInt = value.toInt()
                prefs.edit().putInt(key, parsedInt).apply()
                requireView().findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
                success = true
            } catch (e: Exception) {
            }
            if (!success) {
                try {
                    // For example "4.5" is stored as a Float, while "abc" fails here too and
                    // leaves success false.
                    val parsedFloat = value.toFloat()
                    prefs.edit().putFloat(key, parsedFloat).apply()
                    requireView().findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
                    println("list = ${requireView().findViewById<RecyclerView>(R.id.list)?.adapter?.hashCode() ?: 0}")
                    success = true
                } catch (e: Exception) {
                }
            }
            if (!success) {
                Toast.makeText(requireActivity(), "設定值錯誤", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupList() {
        val list: RecyclerView = requireView().findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list).adapter = object : RecyclerView.Adapter<KeyValueViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyValueViewHolder {
                val view = LayoutInflater.from(requireActivity()).inflate(R.layout.item_key_value, parent, false)
                return KeyValueViewHolder(view)
            }

            override fun getItemCount(): Int {
                // Counts every entry, including types this form never writes, so the count covers
                // the same keys that bind sorts below.
                return prefs.all?.size ?: 0
            }

            override fun onBindViewHolder(holder: KeyValueViewHolder, position: Int) {
                val keySet: Set<String> = prefs.all.keys
                // Keys are sorted on every bind so each position maps to a stable key; for keys b
                // and a, position 0 binds a.
                val key = keySet.sortedBy { it }[position]
                val o: Any? = prefs.all[key]
                // Each type is read back with its own getter; any other stored type, such as a
                // string set, yields null and shows as the text null.
                val value: Any? = when (o) {
                    is Int -> prefs.getInt(key, 0)
                    is Float -> prefs.getFloat(key, 0f)
                    is String -> prefs.getString(key, "")
                    is Boolean -> prefs.getBoolean(key, false)
                    else -> null
                }
                holder.boundPosition = position
                holder.keyView.text = key
                holder.valueView.text = "$value"
                // Removing and then refreshing makes the adapter recount and rebind from the
                // store; if the fragment's view is already gone, the refresh is skipped.
                holder.deleteButton.setOnClickListener {
                    prefs.edit().remove(key).apply()
                    view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyDataSetChanged()
                }
                // Clears both field errors and fills the form, so pressing save writes the edited
                // value back under the same key and replaces the old entry.
                holder.modifyButton.setOnClickListener {
                    val newKeyLayout: TextInputLayout =
                        requireView().findViewById(R.id.new_key_layout)
                    newKeyLayout.error = ""
                    val newValueLayout: TextInputLayout =
                        requireView().findViewById(R.id.new_value_layout)
                    newValueLayout.error = ""
                    requireView().findViewById<TextInputEditText>(R.id.new_key)?.setText("$key")
                    requireView().findViewById<TextInputEditText>(R.id.new_value)?.setText("$value")
                }
            }

        }
        println("list = ${requireView().findViewById<RecyclerView>(R.id.list)?.adapter?.hashCode() ?: 0}")
    }

    /**
     * Looks up the row's views once when the row is inflated, so each later bind only sets text
     * and listeners.
     */
    class KeyValueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val keyView: TextView = itemView.findViewById(R.id.key)
        val valueView: TextView = itemView.findViewById(R.id.value)
        val deleteButton: Button = itemView.findViewById(R.id.delete)
        val modifyButton: Button = itemView.findViewById(R.id.modify)
        /**
         * Holds -1 until the first bind stores the row's position.
         */
        var boundPosition: Int = -1
    }
}
