/*
 * Supplies text templates and recently used text items from three sources: a fixed list of twelve
 * grid cells built on first use, style templates read from JSON assets, and a Room database of
 * recent texts. At creation the singleton starts two coroutines. One builds the database and
 * releases dbLatch, and the other drains attribChannel. Database work runs on Dispatchers.Default
 * and blocks on dbLatch before touching tables, so early reads and inserts wait for the build.
 * Recent items read back are cached in SharedDataCache under their startTime key, and an insert
 * drops the cache entry for the key it wrote.
 */
package com.bravonex.app.release.text

import android.content.Context
import android.text.Layout
import androidx.lifecycle.ViewModel
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.bravonex.app.R
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.attrib.WatermarkAttrib
import com.bravonex.app.release.gridtemplate.config.AnchorType
import com.bravonex.app.release.gridtemplate.config.DefaultTemplateItem
import com.bravonex.app.release.gridtemplate.config.GridCell
import com.bravonex.app.release.gridtemplate.config.TemplateItem
import com.bravonex.app.text.TextDatabase
import com.bravonex.app.text.TextItem2
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.baselib.common.TheApplication
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * As a Kotlin object there is one shared instance, and MainScope makes each launch without an
 * explicit dispatcher run on the main thread, as the event loop and watermark sends do.
 */
object TextTemplateViewModel : ViewModel(), CoroutineScope by MainScope() {
    /**
     * Created with the default capacity, so it is a rendezvous channel: each send suspends until
     * the loop in monitorEvent receives it.
     */
    private val attribChannel = Channel<Any>()

    /**
     * Written once by the coroutine in initDb on a Default thread and read from other threads; it
     * stays null until build returns.
     */
    @Volatile
    private var database: TextDatabase? = null
    /**
     * Counted down once, after database is assigned. Every database path awaits it first, and
     * because await blocks the thread, those paths run on Dispatchers.Default.
     */
    private val dbLatch = CountDownLatch(1)

    /**
     * Runs before the properties declared below are set. Neither call touches defaultItems, which
     * is lazy and built on first use.
     */
    init {
        // attribChannel, database and dbLatch are declared above this block, so they already hold
        // values when these launches start.
        monitorEvent()
        initDb()
    }

    /**
     * The list is built once, and the same cell instances are returned every time, so uuid changes
     * made by refreshTemplateItems or findTemplateItem stay on the cells.
     */
    private val defaultItems: Lazy<ArrayList<GridCell>> = lazy { DefaultTextItemsProvider.createDefaultItems() }
    private val templateItems get() = defaultItems.value

    /**
     * Each call wraps the id in a new client, and invoking the returned function queues a save
     * event through attribChannel.
     */
    fun getWaterMarkItemSaverClient(id: Long): (WatermarkAttrib) -> Unit {
        return WaterMarkItemSaverClient(id)::saveItemAttrib
    }

    /**
     * Runs the insert through suspendFuncWrap on Dispatchers.Default and suspends until it
     * resumes; the row id it yields is dropped.
     */
    suspend fun setRecentTextItem(text: String?, attrib: TextAttrib?) {
        suspendFuncWrap(Dispatchers.Default) { _: CoroutineContext, cont: Continuation<Long?> ->
            cont.resume(InsertRecentItem(text, attrib).insertRecentItem())
        }.await()
    }

    suspend fun getRecentTextItems() : ArrayList<TemplateItem> {
        // queryTextItems blocks on dbLatch, hence the Default dispatcher.
        val textItems = suspendFuncWrap(Dispatchers.Default) { _: CoroutineContext, cont: Continuation<List<TextItem2>?> ->
            cont.resume(TextListQuery.queryTextItems())
        }.await()
        // A null list from the database becomes an empty list through the elvis at the end.
        return textItems?.let { items ->
            items.map { item ->
                TemplateItem().also { cell ->
                    cell.templateId = item.startTime
                    cell.text = item.text
                    // A parse failure is swallowed and leaves cell.attrib at whatever TemplateItem
                    // sets by default. A stored "null", which Gson writes for a null attrib,
                    // parses to null without throwing.
                    try {
                        cell.attrib = Gson().fromJson(item.attrib,
                            (object : TypeToken<TextAttrib>() {}).type)
                    } catch (e: Throwable) {
                    }

                    // Key example: startTime 3 gives RecentTextItems_3, the same key that
                    // insertRecentItem removes after writing that startTime.
                    SharedDataCache.put("RecentTextItems_${cell.templateId}", cell)
                }
            }
        }?.toCollection(arrayListOf()) ?: arrayListOf()
    }

    private class WaterMarkItemSaverClient(
        private val id: Long) {
        fun saveItemAttrib(textAttrib: WatermarkAttrib) {
            // Launches on the main scope because send suspends until the monitor loop takes the
            // event.
            TextTemplateViewModel.launch {
                attribChannel.send(TextAttribSaverEvent(id, 0, textAttrib as TextAttrib))
            }
        }
    }

    private fun monitorEvent() {
        launch {
            // Runs for the object's lifetime. Events of other types are ignored, and the id and
            // type of a save event are not read here.
            for (event in attribChannel) {
                if (event is TextAttribSaverEvent) {
                    event.attrib.setEnableRequested(true)
                }
            }
        }
    }

    private fun initDb() {
        launch(Dispatchers.Default) {
            database = Room.databaseBuilder(
                TheApplication.getAppContext(),
                TextDatabase::class.java,
                "text_database"
            ).build()

            // Released only after database is assigned, so a thread that passes await sees the
            // built database.
            dbLatch.countDown()
        }
    }

    /**
     * Only attrib is readable outside the class; id and type stay private.
     */
    data class TextAttribSaverEvent(
        private val id: Long,
        private val type: Int,
        val attrib: TextAttrib
    )

    private class InsertRecentItem(
        private val text: String?,
        private val attrib: TextAttrib?
    ) {
        fun insertRecentItem(): Long? {
            // Waits on dbLatch so the database is built before any item is read or inserted.
            dbLatch.await()
            // count and getAll are separate queries: count picks the branch, and the list supplies
            // the key.
            val count = database?.textDao?.count()
            var startTime = 0L
            // With a null database, count is null, startTime stays 0 and the insert below yields
            // null. Example: 3 stored items give startTime 3, while 25 items give the startTime of
            // the last item in getAll order.
            if (count != null) {
                database?.textDao?.getAll()?.let { list ->
                    if (list.size > 0) {
                        // From 20 items on, reuse the key of the last listed item instead of adding a new one
                        if (count >= 20) {
                            startTime = list.get(list.size - 1).startTime
                        } else {
                            startTime = list.size.toLong()
                        }
                    }
                }
            }
            val item = TextItem2()
            item.startTime = startTime
            // Null text is stored as an empty string, and endTime records the insert time in
            // milliseconds.
            item.text = text ?: ""
            item.endTime = System.currentTimeMillis()
            item.attrib = Gson().toJson(attrib)

            try {
                val rowID = database?.textDao?.insert(item)
                // Drops the cached TemplateItem for this key so the next getRecentTextItems
                // rebuilds it from the stored row.
                SharedDataCache.remove("RecentTextItems_$startTime")
                return rowID
            } catch (exception: Exception) {
            }

            // Any insert exception ends here, so callers get -1 rather than an exception.
            return -1
        }
    }

    private object TextListQuery {
        fun queryTextItems(): List<TextItem2>? {
            dbLatch.await()
            // Runs before getAll, so the returned list reflects whatever trimItems leaves.
            database?.textDao?.trimItems()
            return database?.textDao?.getAll()
        }
    }

    /**
     * Reassigns each cell's uuid from its list position and returns the shared list itself, not a
     * copy.
     */
    fun refreshTemplateItems(context: Context): ArrayList<GridCell> {
        templateItems.forEachIndexed { index, gridCell ->
            gridCell.uuid = "ImageTextTemplateItem_$index"
        }
        return templateItems
    }

    fun findTemplateItem(label: String?): GridCell? {
        // Null or empty labels return before templateItems is read, so they never trigger building
        // the default list.
        if (label.isNullOrEmpty()) return null
        var item: GridCell? = null
        // Scans the whole list without stopping early, so if names repeat, the last match wins. It
        // also renumbers uuids the same way refreshTemplateItems does; text05, at index 1, comes
        // back with uuid ImageTextTemplateItem_1.
        templateItems.forEachIndexed { index, gridCell ->
            if (gridCell.getName() == label) {
                item = gridCell
            }
            gridCell.uuid = "ImageTextTemplateItem_$index"
        }
        return item
    }

    private object DefaultTextItemsProvider {

        /**
         * Builds twelve cells with ids 6001 to 6012. List order, not the number in the name, fixes
         * each uuid index, so 6009 named text10 is index 8 and 6010 named text09 is index 9. Only
         * the first two set alignment and strokeWidth, and only they differ in the sixth argument.
         */
        fun createDefaultItems(): ArrayList<GridCell> {
            return arrayListOf<GridCell>().apply {
                add(
                    GridCell(
                        6001,
                        R.drawable.text_arrow_05,
                        R.drawable.image_text_06,
                        AnchorType.TextDefaults.text06Anchor(),
                        0,
                        -1000,
                        0,
                        0,
                        0.6f,
                        name = "text06",
                        alignment = Layout.Alignment.ALIGN_NORMAL,
                        strokeWidth = 1.5f
                    )
                )

                add(
                    GridCell(
                        6002,
                        R.drawable.text_arrow_06,
                        R.drawable.image_text_05,
                        AnchorType.TextDefaults.text05Anchor(),
                        0,
                        -1000,
                        0,
                        0,
                        0.6f,
                        name = "text05",
                        alignment = Layout.Alignment.ALIGN_OPPOSITE,
                        strokeWidth = 1.5f
                    )
                )

                add(
                    GridCell(
                        6003,
                        R.drawable.text_arrow_03,
                        R.drawable.image_text_04,
                        AnchorType.TextDefaults.text04Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text04"
                    )
                )

                add(
                    GridCell(
                        6004,
                        R.drawable.text_arrow_04,
                        R.drawable.image_text_03,
                        AnchorType.TextDefaults.text04Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text03"
                    )
                )

                add(
                    GridCell(
                        6005,
                        R.drawable.text_arrow_01,
                        R.drawable.image_text_02,
                        AnchorType.TextDefaults.text02Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text02"
                    )
                )

                add(
                    GridCell(
                        6006,
                        R.drawable.text_arrow_02,
                        R.drawable.image_text_01,
                        AnchorType.TextDefaults.text01Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text01"
                    )
                )

                add(
                    GridCell(
                        6007,
                        R.drawable.text_arrow_07,
                        R.drawable.image_text_07,
                        AnchorType.TextDefaults.text07Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text07"
                    )
                )

                add(
                    GridCell(
                        6008,
                        R.drawable.text_arrow_08,
                        R.drawable.image_text_08,
                        AnchorType.TextDefaults.text04Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text08"
                    )
                )

                add(
                    GridCell(
                        6009,
                        R.drawable.text_arrow_09,
                        R.drawable.image_text_10,
                        AnchorType.TextDefaults.text02Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text10"
                    )
                )

                add(
                    GridCell(
                        6010,
                        R.drawable.text_arrow_10,
                        R.drawable.image_text_09,
                        AnchorType.TextDefaults.text01Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text09"
                    )
                )

                add(
                    GridCell(
                        6011,
                        R.drawable.text_arrow_11,
                        R.drawable.image_text_12,
                        AnchorType.TextDefaults.text04Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text12"
                    )
                )

                add(
                    GridCell(
                        6012,
                        R.drawable.text_arrow_12,
                        R.drawable.image_text_11,
                        AnchorType.TextDefaults.text04Anchor(),
                        0,
                        0,
                        0,
                        0,
                        0.6f,
                        name = "text11"
                    )
                )
            }
        }

    }

    fun loadStyleTemplates(context: Context, tab: Int): ArrayList<DefaultTemplateItem> {
        val itemList = arrayListOf<DefaultTemplateItem>()
        try {
            val gson = Gson()
            // Tab 1 reads text_style_item_list.json, and any other value reads
            // text_style_item_list2.json.
            val dataItem: TextStyleTemplateModel? = gson.fromJson(
                context.assets.open(
                    if (tab == 1) "text_templates/text_style_item_list.json"
                    else "text_templates/text_style_item_list2.json"
                ).readBytes().toString(Charsets.UTF_8), TextStyleTemplateModel::class.java)

           // Each TextAttrib becomes one item whose templateId is its JSON id; tab 2 with id 5
           // gives uuid 205.
           dataItem?.textItems?.forEach { textAttrib ->
               itemList.add(DefaultTemplateItem().also { gridCell ->
                   gridCell.templateId = textAttrib.id.toLong()
                   gridCell.thumbnail = ""
                   gridCell.text = textAttrib.text ?: ""
                   gridCell.attrib = textAttrib
                   gridCell.uuid = "${tab*100 + gridCell.templateId}"
               })
            }
        } catch (e: Exception) {
            // Any exception while opening, reading or parsing discards items already added and
            // returns an empty list.
            return arrayListOf()
        }

        return itemList
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Maps the JSON key TextItems; a null value there is covered by the safe call in
     * loadStyleTemplates.
     */
    data class TextStyleTemplateModel(@SerializedName("TextItems") val textItems: ArrayList<TextAttrib>? = arrayListOf())
}
