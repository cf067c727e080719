/*
 * A full-screen dialog that lets the user browse external storage and import a .ttf or .otf font
 * file. Every navigation step goes through onResult. A directory path is listed through
 * FileListAdapter, whose item clicks call onResult again with the tapped path. A font path is
 * imported, after which the dialog closes and tells the OnFontImportListener. currentPath holds
 * the directory on screen, and the back key and the back_directory row both move to its parent
 * through the same onResult. updateTitle rebuilds a breadcrumb label from the path and tints the
 * back row to match.
 */
package com.bravonex.app.cloud

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravonex.app.R
import com.bravonex.app.infoc.gridplus.GridFontInfo
import com.bravonex.app.utils.CustomTypefaceSpan
import com.bravonex.baselib.dialogs.AbsFullScreenDialog
import com.bravonex.baselib.util.TypefaceUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.font.FontNameReader

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.File
import java.util.ArrayList
import java.util.Locale

/**
 * Acts as its own FontDownloadListener, so the adapter's clicks come back into onResult.
 */
class FragmentFontFilePicker : AbsFullScreenDialog(), FontDownloadListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_font_picker, container, false)
    }

    /**
     * updateTitle's breadcrumb walk stops only when it meets this exact path string, and the
     * dialog opens here.
     */
    private val rootPath = Environment.getExternalStorageDirectory().path
    /**
     * Changed only after a directory has been listed, so a failed listing keeps the previous
     * directory as the base for parent navigation.
     */
    private var currentPath: String = Environment.getExternalStorageDirectory().path
    private var listener: OnFontImportListener? = null

    override fun onResult(path: String) {
        val file = File(path)
        if (file.isDirectory) {
            val files = ArrayList<File>()
            try {
                // listFiles() gives null for a directory that can't be read. asList then throws,
                // the catch below takes it, and the title, list and currentPath all stay as they
                // were.
                files.addAll(File(path).listFiles().asList())
                updateTitle(path)
                val adapter = FileListAdapter(files, this)
                requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
                currentPath = path

                // The count is taken after the adapter's filtering. A folder holding only .jpg
                // files therefore shows the empty hint, not an empty list.
                requireView().findViewById<LinearLayout>(R.id.no_file_hint).visibility =
                        if (requireView().findViewById<RecyclerView>(R.id.list).adapter?.itemCount == 0) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Locale.ENGLISH keeps the lower-casing independent of the device language. Paths that
            // are neither directories nor fonts are ignored.
            if (path.lowercase(Locale.ENGLISH).endsWith(".ttf") || path.lowercase(Locale.ENGLISH).endsWith(".otf")) {
                try {
                    // The name is read before importing. If reading throws, nothing is imported
                    // and the dialog stays open.
                    val fontInfo = FontNameReader.fromFile(file)

                    FontListManager.importUserFont(path)
                    // Dismissal comes before the report and the listener call, so both run with
                    // the dialog already closing.
                    dismissAllowingStateLoss()

                    GridFontInfo(0, 4, fontInfo.fullName).report()

                    listener?.onFontImported(path)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Back key goes up one directory; every other key is consumed as well
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            // Only ACTION_UP navigates; the matching ACTION_DOWN still falls through to true and
            // is consumed.
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event?.action == KeyEvent.ACTION_UP) {
                        val parent = File(currentPath).parent
                        if (parent != null) {
                            onResult(parent)
                        } else {
                            // At the filesystem top there is no parent, so the key is left to the
                            // dialog's default handling.
                            return false
                        }
                    }
                }

                return true
            }
        })

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<IconFontTextView>(R.id.back).setOnClickListener {
            dismissAllowingStateLoss()
        }

        // The layout manager must be set before the first onResult call installs an adapter.
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<TextView>(R.id.label).movementMethod = ScrollingMovementMethod.getInstance()
        onResult(rootPath)

        // Unlike the back key, this row does nothing at the filesystem top.
        requireView().findViewById<ConstraintLayout>(R.id.back_directory).setOnClickListener {
            val parent = File(currentPath).parent
            if (parent != null) {
                onResult(parent)
            }
        }
    }

    /**
     * Both states show the same text and differ only in colour: white when a parent crumb exists,
     * grey at the root.
     */
    private fun updateBackButton(enabled: Boolean) {
        if (enabled) {
            val textColor = ResourcesCompat.getColor(resources, R.color.pg_white, null)
            val text = getString(R.string.font_import_back_cta)
            requireView().findViewById<TextView>(R.id.back_text).text = SpannableStringBuilder().append(text, ForegroundColorSpan(textColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            DrawableCompat.setTint(requireView().findViewById<ImageView>(R.id.back_icon).drawable, textColor)
        } else {
            val textColor = ResourcesCompat.getColor(resources, R.color.pg_grey_500, null)
            val text = getString(R.string.font_import_back_cta)
            requireView().findViewById<TextView>(R.id.back_text).text = SpannableStringBuilder().append(text, ForegroundColorSpan(textColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            DrawableCompat.setTint(requireView().findViewById<ImageView>(R.id.back_icon).drawable, textColor)
        }
    }

    /**
     * Example: with root /storage/emulated/0 and path /storage/emulated/0/Fonts/Sans, the crumbs
     * collect as [Sans, Fonts], then home is added and the list is reversed. The label reads home
     * › Fonts › Sans with Sans in cyan, and the back row is enabled. At the root only home
     * remains, unstyled, and the back row turns grey. A path outside the root is walked up to the
     * filesystem top, and "/" contributes an empty name.
     */
    private fun updateTitle(path: String) {
        // This local shadows the field, which the walk leaves untouched.
        var currentPath: File? = File(path)
        val crumbs = ArrayList<String>()
        // Collect directory names from the given path up to the root
        while (currentPath != null && currentPath.path != rootPath) {
            crumbs.add(currentPath?.name ?: "")
            currentPath = currentPath?.parentFile
        }
        crumbs.add(getString(R.string.font_import_home))

        val spf = SpannableStringBuilder()
        // The separator between crumbs is a glyph string drawn with this icon font.
        val typeface = TypefaceUtils.loadTypeface(requireContext(), "iconfont.ttf")

        crumbs.reverse()

        crumbs.forEachIndexed { index, s ->
            if (index < crumbs.size - 1) {
                spf.append(s)
                spf.append(getString(R.string.iconfont_arrow_path_margin), CustomTypefaceSpan(typeface), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                if (index != 0) {
                    spf.append(s, ForegroundColorSpan(Color.CYAN), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    spf.append(s)
                }
            }
        }

        requireView().findViewById<TextView>(R.id.label).text = spf
        updateBackButton(crumbs.size > 1)

        // The short delay gives the new text time to be laid out before scrolling, so the deepest
        // folder is what stays visible.
        lifecycleScope.launch {
            delay(100)
            requireView().findViewById<HorizontalScrollView>(R.id.label_container).fullScroll(HorizontalScrollView.FOCUS_RIGHT)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Filters once at construction, keeping only directories and font files in the order
     * listFiles() returned them. Later changes to the passed list are not seen.
     */
    class FileListAdapter(fs: List<File>, cb: FontDownloadListener) : RecyclerView.Adapter<FileViewHolder>() {
        private val files = ArrayList<File>()
        private val callback: FontDownloadListener

        init {
            fs.forEach {
                if (it.isDirectory || isFontFile(it)) {
                    files.add(it)
                }
            }

            callback = cb
        }

        override fun getItemCount(): Int {
            return files.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            return createItemHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            bindItem(holder, position)
        }

        fun createItemHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_font_item, parent, false)
            return FileViewHolder(itemView)
        }

        fun bindItem(holder: FileViewHolder, position: Int) {
            val file = files[position]

            // Each row hands its full path back, so tapping a folder or a font re-enters onResult.
            holder.itemView.setOnClickListener {
                callback.onResult(file.path)
            }

            holder.nameView.text = file.name

            if (file.isDirectory) {
                holder.icon.setImageResource(R.drawable.folder)
            } else {
                if (isFontFile(file)) {
                    holder.icon.setImageResource(R.drawable.ttf)
                } else {
                    holder.nameView.text = "error"
                }
            }
        }

        /**
         * The match is case-insensitive, so FONT.TTF qualifies. Its rule must stay in step with
         * the extension check in onResult, or listed files would do nothing when tapped.
         */
        private fun isFontFile(file: File): Boolean {
            return file.name.lowercase(Locale.ENGLISH).endsWith(".otf") ||
                    file.name.lowercase(Locale.ENGLISH).endsWith(".ttf")
        }
    }

    /**
     * Looks the icon and name views up once per row view so binding can reuse them.
     */
    class FileViewHolder(private val itemRoot: View) : RecyclerView.ViewHolder(itemRoot) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val nameView: TextView = itemView.findViewById(R.id.name)
    }

    interface OnFontImportListener {
        fun onFontImported(path: String)
    }

    companion object {
        /**
         * The listener is held only in memory and set only here. A dialog created any other way
         * has none, and onResult then skips the notification.
         */
        fun newInstance(listener: OnFontImportListener): FragmentFontFilePicker {
            val out = FragmentFontFilePicker()
            out.listener = listener
            return out
        }
    }
}
