/*
 * Shows the saved drafts in a two-column grid and lets the user either open one in the editor or
 * select several and delete them. On each resume the storage permission is checked. When it is
 * held, an IO coroutine reads every .draft file under the draft folder into draftList, and a Main
 * coroutine then builds the adapter and switches between the grid and the empty view. Card taps,
 * the edit button, the delete bar and the back button all go through onClick. There, deleteMode
 * decides whether a card tap toggles the card in deleteList or launches the editor. The adapter
 * keeps references to the same two lists, so removing items from them in place and notifying the
 * adapter keeps the grid in step.
 */
package com.bravonex.app.release.draft

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bravonex.app.MainPage
import com.bravonex.app.R
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.EditorActivity
import com.bravonex.app.release.ImageContainer
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.release.ShapeChecker
import com.bravonex.baselib.permission.PermissionRequester
import com.bravonex.baselib.permission.PermissionRequester.PermissionCallback
import com.bravonex.baselib.permission.PermissionUtils
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.view.EndlessRecyclerView
import com.bravonex.baselib.view.IconFontTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext

/**
 * The coroutine context holds only job and no dispatcher, so each launch here names its dispatcher
 * explicitly.
 */
class DraftActivity : ParentActivity(), View.OnClickListener, CoroutineScope {

    private val job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = job

    /**
     * Created on the first resume that lacks permission and reused on later resumes.
     */
    var mPermissionHelper: PermissionRequester? = null
    /**
     * While true, card taps toggle selection and back cancels selection instead of leaving the
     * screen.
     */
    var deleteMode = false
    /**
     * Replaced as a whole by loadDraftFile; afterwards onClick removes deleted items from it in
     * place.
     */
    var draftList: MutableList<DraftItem> = ArrayList()
    /**
     * Cards the user has marked for deletion; the adapter reads it to draw masks, and it is
     * cleared whenever delete mode ends.
     */
    var deleteList: MutableList<DraftItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // The fullscreen flag is set before the layout is inflated.
        setContentView(R.layout.draft_selector)
        initView()
    }

    fun initView() {
        val backButton: IconFontTextView = findViewById(R.id.back_button)
        backButton.setOnClickListener(this)

        val edit: TextView = findViewById(R.id.edit)
        edit.setOnClickListener(this)

        val delete: LinearLayout = findViewById(R.id.delete)
        delete.setOnClickListener(this)

        // Starts in normal mode; draftList is still empty here, so the edit button is hidden until
        // drafts load.
        enterDeleteMode(false)
    }

    override fun onResume() {
        super.onResume()

        // Without permission nothing is loaded, and the callbacks are empty, so the list only
        // appears on a later onResume once permission is held.
        if (!PermissionUtils.hasStoragePermission(this)) {
            if (mPermissionHelper == null) {
                mPermissionHelper = PermissionRequester(
                    this,
                    R.string.permission_store_dialog_hint,
                    1
                )
            }

            mPermissionHelper?.requestPermissions(object : PermissionCallback {
                override fun onShowRequestPermissionRationale() {}
                override fun onPermissionGranted() {}
                override fun onDeniedNeverAsk() {}
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        } else {
            updateContent()
        }
    }

    private fun updateContent() {
        launch(Dispatchers.IO) {
            val prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE)
            // The flag defaults to true, so the very first call deletes the draft folder and lists
            // nothing; from the next resume on, drafts are loaded and shown.
            val initCase = prefs.getBoolean(INIT_CASE, true)

            if (initCase) {
                // On the first visit any leftover draft folder is wiped instead of being listed
                prefs.edit().putBoolean(INIT_CASE, false).apply()
                File(StoragePaths.getDraftDirPath()).deleteRecursively()
            } else {
                loadDraftFile()
                // This child coroutine runs on the main thread after loadDraftFile has assigned
                // draftList, so it reads the finished list.
                launch(Dispatchers.Main) {
                    if (draftList.isEmpty()) {
                        val emptyView: LinearLayout = findViewById(R.id.empty_view)
                        emptyView.visibility = View.VISIBLE
                        val edit: TextView = findViewById(R.id.edit)
                        edit.visibility = View.GONE
                    } else {
                        val emptyView: LinearLayout = findViewById(R.id.empty_view)
                        emptyView.visibility = View.GONE
                        val edit: TextView = findViewById(R.id.edit)
                        edit.visibility = View.VISIBLE
                    }

                    val draftPager: EndlessRecyclerView = findViewById(R.id.draft_pager)
                    draftPager.enableDraftMode()
                    draftPager.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                    // The adapter gets the same list objects, so later in-place removals from
                    // draftList and deleteList show up on rebind.
                    draftPager.adapter = DraftAdapter(draftList, deleteList, this@DraftActivity)

                    // The footer limit text is shown only when the list is non-empty; an empty
                    // list leaves the footer blank.
                    var noMoreText = ""
                    val emptyView: LinearLayout = findViewById(R.id.empty_view)
                    if (emptyView.visibility == View.GONE) {
                        val maxSize = Draft.MAX_DRAFT_SIZE
                        noMoreText = draftPager.resources.getString(R.string.draft_limitation, maxSize.toString())
                    }
                    draftPager.setNoMoreText(noMoreText)

                    draftPager.onLoadComplete(true)
                }
            }
        }
    }

    /**
     * Data-class equality compares all four fields, so contains, indexOf and remove in onClick
     * match items by value; filePath differs per file, which keeps matches unique.
     */
    data class DraftItem(var imagePath: String, var date: String, var filePath: String, var jsonStr: String)

    internal fun loadDraftFile() {
        val folder = StoragePaths.getDraftDirPath()
        val file = File(folder)
        if (!file.exists()) {
            file.mkdirs()
        }

        val loaded: MutableList<DraftItem> = ArrayList()
        /**
         * walk yields the folder and every subfolder, and toList fixes the set before any deletion
         * happens in the loop. sortedDescending orders Files by path in reverse. With a limit of 2
         * and paths a/x.draft, b/x.draft and c/x.draft, c and b are kept and a's folder is
         * deleted.
         */
        for (childFile in File(folder).walk().toList().sortedDescending()) {
            if (!childFile.isDirectory && childFile.path.endsWith(".draft")) {
                try {
                    val json = childFile.bufferedReader().use { it.readText() }
                    val jo = JSONObject(json)

                    // thumbnailPath is preferred, then imagePath, then an empty string; a
                    // non-string value counts as missing because of the as? casts.
                    val imagePath = jo.opt("thumbnailPath") as? String ?: jo.opt("imagePath") as? String ?: ""
                    val date = jo.opt("date") as? String ?: ""
                    val jsonStr = jo.opt("jsonStr") as? String ?: ""
                    val draftItem = DraftItem(imagePath, date, childFile.path, jsonStr)
                    val maxSize = Draft.MAX_DRAFT_SIZE
                    // Drafts beyond the limit are removed together with their folder
                    if (loaded.size < maxSize) {
                        loaded.add(draftItem)
                    } else {
                        // Removes the whole folder that holds this .draft, not just the file.
                        File(childFile.parent).deleteRecursively()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                }
            }
        }
        draftList = loaded
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.delete -> {
                // For each selected item, the index is taken before removal so notifyItemRemoved
                // points at the row that disappeared.
                for (item in deleteList) {
                    if (draftList.contains(item)) {
                        val index = draftList.indexOf(item)

                        draftList.remove(item)
                        val draftPager: EndlessRecyclerView = findViewById(R.id.draft_pager)
                        draftPager.adapter?.notifyItemRemoved(index)

                        if (draftList.isEmpty()) {
                            val emptyView: LinearLayout = findViewById(R.id.empty_view)
                            emptyView.visibility = View.VISIBLE
                            val draftPager: EndlessRecyclerView = findViewById(R.id.draft_pager)
                            draftPager.setNoMoreText("")
                            val edit: TextView = findViewById(R.id.edit)
                            edit.visibility = View.GONE
                        }

                        // The UI is updated first; the draft's folder is deleted afterwards on IO.
                        launch(Dispatchers.IO) {
                            File(File(item.filePath).parent).deleteRecursively()
                        }
                    }
                }
                // Exiting delete mode clears deleteList only after the loop has finished iterating
                // it; with nothing selected, a delete tap just leaves the mode.
                enterDeleteMode(false)
            }
            R.id.edit -> enterDeleteMode(true)
            // Card taps arrive here because each card's listener is this activity; a tap while
            // finishing is ignored, since handleClick itself calls finish.
            R.id.itemView -> {
                if (isFinishing) {
                    return
                }
                v?.let { handleClick(it) }
            }
            // In delete mode, back cancels the selection rather than leaving the screen.
            R.id.back_button -> {
                if (deleteMode){
                    enterDeleteMode(false)
                }else{
                    doBackPressed()
                }
            }
        }
    }

    private fun handleClick(v: View) {
        // The tag is set in DraftCard.onBind; a card with no tag is ignored.
        val item = v.tag as DraftItem?
        item?.let {
            if (deleteMode) {
                val mask: View? = v.findViewById(R.id.mask)
                if (mask != null) {
                    // The mask's visibility is the on-screen selection state, and deleteList is
                    // kept in step with it.
                    if (mask.visibility == View.VISIBLE) {
                        deleteList.remove(item)
                        mask.visibility = View.GONE
                    } else {
                        deleteList.add(item)
                        mask.visibility = View.VISIBLE
                    }
                }

                if (deleteList.isNotEmpty()) {
                    val delete: LinearLayout = findViewById(R.id.delete)
                    // Red marks a non-empty selection; the grey below matches the colour
                    // enterDeleteMode sets on exit.
                    delete.setBackgroundColor(Color.parseColor("#ff3924"))
                } else {
                    val delete: LinearLayout = findViewById(R.id.delete)
                    delete.setBackgroundColor(Color.parseColor("#dddddd"))
                }
            } else {
                val instance = ImageContainer.getInstance()
                instance.setReset(true)
                val intent = Intent()
                intent.setClass(v.context, EditorActivity::class.java)
                intent.putExtra("draft", it.jsonStr)

                // Premium is needed if the layouts say so or if ShapeChecker flags the background
                // shape, with 0 used when there is no background. A non-premium user gets the
                // error dialog and stays on this screen.
                val release = Draft.fromJson(it.jsonStr)
                var needPremium = release.layouts?.needPremium == true
                if (!needPremium) {
                    needPremium = ShapeChecker.isPremiumShape(release.background?.bgShape ?: 0)
                }

                if (needPremium && !IabUtils.isPremiumUser()) {
                    DraftErrorManager.reportError(4)
                    DraftErrorManager.checkToShowErrorDialog(this@DraftActivity, item.jsonStr)
                    return
                }

                // If launching fails, the error is swallowed and the activity still finishes.
                try {
                    v.context.startActivity(intent)
                } catch (e: Exception) {
                }
                finish()
            }
        }
    }

    /**
     * Toggles the toolbar between the title with an edit button and the delete bar with a cancel
     * icon. Exiting also clears the selection and redraws every card so no mask stays visible.
     */
    private fun enterDeleteMode(enter: Boolean) {
        deleteMode = enter

        if (enter) {
            val delete: LinearLayout = findViewById(R.id.delete)
            delete.visibility = View.VISIBLE
            val actionBarTitle: TextView = findViewById(R.id.action_bar_title)
            actionBarTitle.visibility = View.GONE
            val edit: TextView = findViewById(R.id.edit)
            edit.visibility = View.GONE
            val backButton: IconFontTextView = findViewById(R.id.back_button)
            backButton.text = resources.getText(R.string.iconfont_cancel_s)
        } else {
            val delete: LinearLayout = findViewById(R.id.delete)
            delete.visibility = View.GONE
            val actionBarTitle: TextView = findViewById(R.id.action_bar_title)
            actionBarTitle.visibility = View.VISIBLE
            val edit: TextView = findViewById(R.id.edit)
            edit.visibility = if (draftList.isEmpty()) View.GONE else View.VISIBLE
            val backButton: IconFontTextView = findViewById(R.id.back_button)
            backButton.text = resources.getText(R.string.iconfont_vid_back)
            deleteList.clear()
            delete.setBackgroundColor(Color.parseColor("#dddddd"))
            val draftPager: EndlessRecyclerView = findViewById(R.id.draft_pager)
            draftPager.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The hardware back key follows the same route as the toolbar back button, so it cancels
     * delete mode first.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun doBackPressed() {
        if (deleteMode) {
            enterDeleteMode(false)
        } else {
            // Leaving goes to MainPage through the intent built by generateIntent(true), rather
            // than simply finishing.
            val intent = generateIntent(true)
            intent.setClass(this, MainPage::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * The adapter keeps the caller's lists without copying them and reads them on every bind and
     * count.
     */
    class DraftAdapter(var items: List<DraftItem>, var deleteItems: List<DraftItem>, val clickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.draft_item, parent, false)
            return DraftCard(view)
        }

        inner class DraftCard(var v: View) : RecyclerView.ViewHolder(v) {

            val imageView: ImageView = v.findViewById(R.id.image)
            val textView: TextView = v.findViewById(R.id.text)
            val maskView: View = v.findViewById(R.id.mask)

            fun onBind(draft: DraftItem, selected: Boolean, position: Int) {
                // BitmapFactory.decodeFile returns null for a missing or undecodable path, which
                // leaves the image empty.
                imageView.setImageBitmap(BitmapFactory.decodeFile(draft.imagePath))
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                textView.text = draft.date
                // The tag lets handleClick recover the item from the clicked view.
                itemView.tag = draft
                itemView.setOnClickListener(clickListener)

                // The mask is set from deleteList membership on every bind, so recycled cards
                // never show a stale selection.
                if (selected) {
                    maskView.visibility = View.VISIBLE
                } else {
                    maskView.visibility = View.GONE
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only DraftCard holders are created, so this guard never skips a row in practice.
            if (holder !is DraftCard) {
                return
            }

            val item = items[position]
            holder.onBind(item, deleteItems.contains(item), position)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * TAG doubles as the name of the SharedPreferences file, and INIT_CASE is the first-visit key
     * within it.
     */
    companion object {
        const val TAG = "Draft"
        const val INIT_CASE = "init_case"
    }
}
