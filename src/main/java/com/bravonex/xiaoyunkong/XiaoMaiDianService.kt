/*
 * Runs a floating overlay made of a draggable icon and a full-screen panel that lists
 * MessageRecord items taken from EventBus.messages. onStartCommand attaches the icon. Tapping the
 * icon swaps it for the panel, which starts a coroutine that appends messages to rawPoints and to
 * the adapter. The back key, the back and launch buttons, and a system-dialog close broadcast swap
 * the panel back for the icon. Edits to the table-name and content fields go through two
 * PublishSubjects, debounced in onCreate, which rebuild the list or change the highlighted term on
 * the main thread. The icon position and an "enabled" flag are kept in the "XiaoMaiDian"
 * preferences.
 */
package com.bravonex.xiaoyunkong

import android.app.AlertDialog
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravonex.baselib.R
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.data.MessageRecord

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to MainScope() is what lets loadMessages call launch directly on this
 * service.
 */
class XiaoMaiDianService : Service(), CoroutineScope by MainScope() {

    companion object {
    }

    private val prefs: SharedPreferences by lazy {
        baseContext.getSharedPreferences("XiaoMaiDian", Context.MODE_PRIVATE)
    }

    private val windowManager: WindowManager by lazy {
        getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * The metrics are read once, on first use, and every later drag, snap and clamp calculation
     * reuses them.
     */
    private val displayMetrics: DisplayMetrics by lazy {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        dm
    }

    /**
     * Above API 25 (N_MR1) the overlay uses TYPE_APPLICATION_OVERLAY, and otherwise TYPE_TOAST.
     * The icon, the panel and the exit dialog all share this value.
     */
    private val overlayType: Int by lazy {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_TOAST
    }

    private val iconView: View by lazy {
        View.inflate(this@XiaoMaiDianService, R.layout.view_xiao_mai_dian_icon, null)
    }

    /**
     * The table-name field emits keyword arrays here and the content field emits search text on
     * contentSubject. onCreate debounces both by one second before acting on them.
     */
    private val filterSubject: Subject<Array<String>> = PublishSubject.create()
    private val contentSubject: Subject<String> = PublishSubject.create()

    /**
     * The panel is an anonymous FrameLayout so that it can override dispatchKeyEvent and see the
     * back key before normal dispatch.
     */
    private val panelView: FrameLayout by lazy {
        val panel = object : FrameLayout(baseContext) {
            override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
                // handleBackKey always returns false, so the event still reaches super. A null
                // event yields false.
                return handleBackKey(event) || (event != null && super.dispatchKeyEvent(event))
            }
        }
        val container = View.inflate(this@XiaoMaiDianService, R.layout.view_xiao_mai_dian_panel, null)

        container.findViewById<IconFontTextView>(R.id.close_btn).setOnClickListener {
            val dialog = AlertDialog.Builder(this@XiaoMaiDianService)
                    .setTitle("迷你迷埋點")
                    .setIcon(R.drawable.icon)
                    .setMessage("是否要離開迷你迷埋點呢?")
                    .setPositiveButton("是") { _: DialogInterface, _: Int ->
                        hidePanel()
                        // The panel is removed first. onDestroy then removes the icon when the
                        // service stops.
                        stopSelf()
                    }
                    .setNegativeButton("否", null)
                    .create()
            // The dialog is shown from a Service, which has no activity window, so it gets the
            // overlay window type before show().
            dialog.window?.setType(overlayType)
            dialog.show()
        }

        container.findViewById<IconFontTextView>(R.id.back_btn).setOnClickListener {
            hidePanel()
            showIcon()
        }
        val list = container.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this@XiaoMaiDianService, LinearLayoutManager.VERTICAL, false)
        list.adapter = adapter

        val tableName = container.findViewById<EditText>(R.id.table_name)
        tableName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Spaces are stripped and the text is split on commas, so "a, b" becomes
                // ["a","b"]. An empty field yields [""], a one-element array whose empty string is
                // contained in every non-null table.
                keywords = s?.toString()?.replace(" ", "")?.split(",")?.toTypedArray() ?: arrayOf()
                filterSubject.onNext(keywords)
            }

        })
        container.findViewById<IconFontTextView>(R.id.table_name_clear).setOnClickListener {
            tableName.setText("")
            // setText("") first triggers onTextChanged with [""]. This explicit empty array comes
            // within the debounce window, so it is the value that gets applied and the full list
            // comes back.
            keywords = arrayOf()
            filterSubject.onNext(keywords)
        }




        val contentName = container.findViewById<EditText>(R.id.content_name)
        contentName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null CharSequence is sent as an empty string, which turns highlighting off.
                contentSubject.onNext(s?.toString() ?: "")
            }

        })
        container.findViewById<IconFontTextView>(R.id.content_name_clear).setOnClickListener {
            contentName.setText("")
            contentSubject.onNext("")
        }

        container.findViewById<IconFontTextView>(R.id.launch_app).setOnClickListener {
            val intent = Intent()
            // NEW_TASK is needed because the activity is started from a Service context.
            // Afterwards the panel collapses back to the icon.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            intent.setClassName("com.gridplus.collagemaker", "com.bravonex.app.SplashActivity")
            startActivity(intent)
            hidePanel()
            showIcon()
        }

        container.findViewById<IconFontTextView>(R.id.add_btn).setOnClickListener {
            // The divider is posted with the current counter, and the counter goes up afterwards.
            // Because counter starts at 1, the first divider shows 1.
            EventBus.post(DividerInfo(counter))
            counter++
        }

        panel.addView(container)

        return@lazy panel
    }

    private var pollDisposable: Disposable? = null
    private var inputDisposable: Disposable? = null
    private var filterText: String? = null
    private var touchDownX = 0f
    private var touchDownY = 0f

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS triggers resetLayout, which collapses the panel back to the
     * icon.
     */
    private val closeDialogReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            resetLayout()
        }

    }

    // Items are listed newest first
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // Records are stored oldest first. The filter subscriber replaces this list, and
        // loadMessages appends to it.
        var items: MutableList<MessageRecord> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> TextItemViewHolder(LayoutInflater
                        .from(this@XiaoMaiDianService)
                        .inflate(R.layout.view_xiao_mai_dian_item, parent, false))
                else -> CountViewHolder(LayoutInflater
                        .from(this@XiaoMaiDianService)
                        .inflate(R.layout.view_xiao_mai_dian_divider, parent, false))
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The position is mirrored into the list. With 5 items, position 0 reads index 4, the
            // newest record.
            return when (items[itemCount - position - 1]) {
                is DividerInfo -> 1
                else -> 0
            }
        }

        override fun getItemCount(): Int {
            return items.count()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[itemCount - position - 1]
            when (getItemViewType(position)) {
                1 -> with(holder as CountViewHolder) {
                    // A divider row shows only the number it was created with.
                    countView.text = (item as DividerInfo).count.toString()
                }
                else -> with(holder as TextItemViewHolder) {
                    val fulltext = item.msg ?: ""
                    // Rows are numbered itemCount - position, so the top row of 5 items reads "
                    // 5. <table>". %3d pads the number to three characters.
                    titleView.text = String.format(Locale.US, "%3d. %s",
                            itemCount - position,
                            item.table)
                    val filter = filterText

                    // Highlighting needs a non-empty filter that the text contains
                    // case-sensitively. The index is then found ignoring case, and only that first
                    // match is coloured red.
                    if (filter.isNullOrEmpty() || false == fulltext.contains(filter)) {
                        contentView.text = item.msg
                    } else {
                        val index = fulltext.indexOf(filter, 0, true)
                        if (index != -1) {
                            // 高亮符合项
                            val st = SpannableString(fulltext)
                            st.setSpan(ForegroundColorSpan(Color.RED), index, index + filter.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            contentView.text = st
                        } else {
                            contentView.text = item.msg
                        }
                    }


                    // Tapping a card copies its table into the table-name field. That fires
                    // onTextChanged, so the list is filtered to that table after the one-second
                    // debounce.
                    cardView.setOnClickListener {
                        val name = panelView.findViewById<EditText>(R.id.table_name)
                        name.setText(item.table ?: "")
                    }
                }
            }
        }
    }

    /**
     * The list is synchronized because the debounced filter map reads it on RxJava's computation
     * scheduler while loadMessages appends on the main thread.
     */
    private val rawPoints = Collections.synchronizedList(mutableListOf<MessageRecord>())
    private var keywords: Array<String> = arrayOf()
    /**
     * The icon's x/y offsets, measured from the screen centre as the drag math shows. (0,0) is the
     * centre.
     */
    private var position: Pair<Int, Int> = 0 to 0
    private var counter: Int = 1

    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        registerReceiver(closeDialogReceiver, filter)

        // The last saved icon offset is restored, defaulting to the screen centre.
        position = prefs.getInt("pos_x", 0) to prefs.getInt("pos_y", 0)

        // The flag is true while the service runs and is set back to false in onDestroy.
        prefs.edit().putBoolean("enabled", true).apply()

        // Only the last keyword array after a one-second pause is processed. An empty array gives
        // a copy of all rawPoints. Otherwise dividers are kept, along with records whose table
        // contains any keyword ignoring case; this test reads the keywords field, which
        // onTextChanged sets just before onNext. For example, ["ord"] keeps table "Order" but
        // drops "user".
        pollDisposable = filterSubject.debounce(1000, TimeUnit.MILLISECONDS)
                .map(Function<Array<String>, MutableList<MessageRecord>> {
                    if (it.isEmpty()) {
                        rawPoints.toMutableList()
                    } else {
                        rawPoints.filter {
                            (it is DividerInfo) || keywords.any { k ->
                                it.table?.contains(k, true) ?: false
                            }
                        }.toMutableList()
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<MutableList<MessageRecord>> {
                    // The subscriber hands over a freshly built list, so later appends in
                    // loadMessages change this copy and not rawPoints.
                    adapter.items = it
                    adapter.notifyDataSetChanged()
                })
        // After a one-second pause the new term is stored, and a full rebind recomputes every
        // row's highlight.
        inputDisposable = contentSubject.debounce(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> {
                    filterText = it
                    adapter.notifyDataSetChanged()
                })
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {

        // The receiver registered in onCreate is released before the windows are removed.
        unregisterReceiver(closeDialogReceiver)

        hideIcon()
        hidePanel()

        prefs.edit().putBoolean("enabled", false).apply()
        // Disposing stops the keyword pipeline from touching the adapter after destruction.
        pollDisposable?.dispose()

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start request. showIcon does nothing when the icon is already
        // attached.
        showIcon()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The panel collapses only on ACTION_UP of the back key. Returning false lets the panel's
     * super.dispatchKeyEvent still handle the event.
     */
    private fun handleBackKey(event: KeyEvent?): Boolean {
        if (event?.let {
                    it.action == KeyEvent.ACTION_UP
                            && it.keyCode == KeyEvent.KEYCODE_BACK
                } == true) {
            hidePanel()
            showIcon()
        }
        return false
    }

    private fun resetLayout() {
        hidePanel()
        showIcon()
    }

    private fun hidePanel() {
        // A non-null parent means the panel is attached. Its collecting coroutine is cancelled so
        // messages stop arriving while it is hidden.
        if (panelView.parent != null) {
            msgJob?.cancel()
            windowManager.removeView(panelView)
        }
    }

    private fun hideIcon() {
        with(iconView) {
            if (this.parent != null) {
                windowManager.removeView(this)
            }
        }
    }

    /**
     * The panel fills the screen and, unlike the icon, omits FLAG_NOT_FOCUSABLE, so its EditTexts
     * and the back key can get focus.
     */
    private fun showPanel() {
        if (panelView.parent == null) {
            val params = WindowManager.LayoutParams()
            with(params) {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                type = overlayType
                flags = (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        or WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                        or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                format = PixelFormat.RGBA_8888
            }
            windowManager.addView(panelView, params)
            // Collection starts only once the panel is attached, and it is cancelled again in
            // hidePanel.
            this.loadMessages()
        }
    }

    private var msgJob: Job? = null
    /**
     * A running job is cancelled first, so only one collector at a time reads EventBus.messages.
     */
    private fun loadMessages() {
        msgJob?.cancel()
        msgJob = launch(Dispatchers.Main) {
            for (m in EventBus.messages) {
                // Each message always goes into rawPoints. It reaches the visible list only when
                // there are no keywords or its table contains one. This check is case-sensitive,
                // whereas the debounced filter ignores case.
                rawPoints.add(m)
                if (keywords.isEmpty()) {
                    adapter.items.add(m)
                } else {
                    // 符合過濾條件的加入
                    if (keywords.any {
                                m.table?.contains(it) ?: false
                            }) {
                        adapter.items.add(m)
                    }
                }
                // The whole list is refreshed for every single message.
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun showIcon() {
        with(iconView) {
            // Listeners and params are set only when the icon is not already attached, so repeated
            // calls add no second window.
            if (this.parent == null) {
                this.setOnTouchListener { v, event ->
                    val params = v.layoutParams as WindowManager.LayoutParams
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            // The down point is kept so that ACTION_UP can tell a tap from a drag.
                            touchDownX = event.rawX
                            touchDownY = event.rawY
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // The icon is centred under the finger by converting raw coordinates
                            // to centre offsets. On a 1080 px wide screen, a finger at x 900 gives
                            // params.x 360.
                            params.x = (event.rawX - displayMetrics.widthPixels / 2).toInt()
                            params.y = (event.rawY - displayMetrics.heightPixels / 2).toInt()
                            windowManager.updateViewLayout(v, params)
                        }
                        MotionEvent.ACTION_UP -> {
                            // A short movement counts as a tap
                            val distance = sqrt(
                                    (event.rawX - touchDownX).pow(2)
                                            + (event.rawY - touchDownY).pow(2)
                            )
                            // Under 30 px counts as a tap. A move of (10, 20) is about 22.4 px, so
                            // it clicks and skips snapping and saving.
                            if (distance < 30) {
                                v.performClick()
                                return@setOnTouchListener true
                            }


                            // Snap to the nearest side edge and keep away from top and bottom
                            if (params.x < 0) {
                                // The icon snaps to whichever side its x lies on, leaving a
                                // quarter of its width inset. On a 1080 px screen with a 160 px
                                // icon, the left snap is -540 + 40 = -500.
                                params.x = (-displayMetrics.widthPixels / 2) + (v.width / 4)
                            } else {
                                params.x = (displayMetrics.widthPixels / 2) - (v.width / 4)
                            }

                            // y is clamped to at least 200 px from the top and bottom. On a 1920
                            // px tall screen it stays within -760..760.
                            if (params.y < (-displayMetrics.heightPixels / 2) + 200)
                                params.y = (-displayMetrics.heightPixels / 2) + 200
                            else if (params.y > (displayMetrics.heightPixels / 2) - 200)
                                params.y = (displayMetrics.heightPixels / 2) - 200

                            windowManager.updateViewLayout(v, params)

                            // The snapped offset is stored in memory for the next showIcon and in
                            // preferences for the next service start.
                            position = params.x to params.y
                            prefs.edit().apply {
                                this.putInt("pos_x", params.x)
                                this.putInt("pos_y", params.y)
                            }.apply()
                        }
                    }
                    // Every touch is consumed, so clicks arrive only through the performClick call
                    // above.
                    return@setOnTouchListener true
                }

                // A click swaps the icon window for the panel window.
                this.setOnClickListener {
                    hideIcon()
                    showPanel()
                }

                val params = WindowManager.LayoutParams()
                with(params) {
                    width = WindowManager.LayoutParams.WRAP_CONTENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    type = overlayType
                    // FLAG_NOT_FOCUSABLE keeps the small icon from taking key input away from the
                    // app underneath.
                    flags = (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            or WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                            or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    format = PixelFormat.RGBA_8888
                    // The icon reappears at its last snapped offset.
                    x = position.first
                    y = position.second
                }
                windowManager.addView(this, params)
            }

        }
    }

    /**
     * DividerInfo is a MessageRecord subtype used as a marker. The adapter picks view type 1 for
     * it, and the keyword filter always keeps it.
     */
    private class DividerInfo(val count: Int) : MessageRecord()

    private class CountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The number shown on a divider row.
         */
        val countView: TextView = view.findViewById<TextView>(R.id.count)
    }

    private class TextItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The title shows the row number and table, the content shows the message, and the card
         * takes the tap that copies the table.
         */
        val titleView: TextView = view.findViewById<TextView>(R.id.title)
        val contentView: TextView = view.findViewById<TextView>(R.id.content)
        val cardView: CardView = view.findViewById<CardView>(R.id.card)
    }
}
