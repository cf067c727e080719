/*
 * Records, at most once per calendar day, that the app was entered or a video was processed,
 * keeping each as a set of year-month-day strings saved to AppSettings as JSON. Both record calls
 * run on Dispatchers.IO inside a MainScope and share two in-memory sets, which loadDates replaces
 * from settings before a new day is added. The count getters read those in-memory sets, counting
 * entries from the last 30 days and adding 100 when the new-user open date is also recent.
 */
package com.bravonex.baselib.stats

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.baselib.prefs.AppSettings
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object UserBehaviorInfocManager : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope: CoroutineScope = MainScope()

    /**
     * Both sets start empty and are filled only by loadDates, so before a record call has loaded
     * them the getters count no days.
     */
    private var enterAppDates = HashSet<String>()
    private var processVideoDates = HashSet<String>()

    /**
     * 每天记录一次.
     * 一天可能会被调用多次.
     */
    fun enterApp() {
        launch(Dispatchers.IO) {
            val today = formatToday()
            // Fast path: a day already seen in memory skips the settings read and write, which
            // covers repeat calls on one day.
            if (enterAppDates.contains(today)) return@launch
            // Reloads both sets from settings before adding, so dates saved earlier are kept
            // instead of being overwritten by a set holding only today.
            loadDates()
            if (!enterAppDates.contains(today)) {
                enterAppDates.add(today)
                // Serializes the whole set, so the stored JSON grows by one date per new day.
                val json = Gson().toJson(enterAppDates)
                json?.let {
                    AppSettings.enterAppDateRecord = it
                }
            }
        }

    }

    /**
     * 同上.
     */
    fun processVideo() {
        launch(Dispatchers.IO) {
            val today = formatToday()
            if (processVideoDates.contains(today)) return@launch
            // Same reload-then-add order as enterApp.
            loadDates()
            if (!processVideoDates.contains(today)) {
                processVideoDates.add(today)
                val json = Gson().toJson(processVideoDates)
                json?.let {
                    AppSettings.processVideoDateRecord = it
                }
            }
        }
    }

    private fun loadDates() {
        enterAppDates = parseDateSet(AppSettings.enterAppDateRecord)
        processVideoDates = parseDateSet(AppSettings.processVideoDateRecord)
    }

    private fun parseDateSet(json: String?): HashSet<String> {
        // Null or empty stored text yields an empty set.
        if (TextUtils.isEmpty(json)) {
            return HashSet()
        }
        try {
            return Gson().fromJson<HashSet<String>>(json, object : TypeToken<HashSet<String>>() {
            }.type)
        } catch (e: Exception) {
            // Malformed JSON is logged and treated as no recorded dates.
            e.printStackTrace()
        }

        return HashSet()
    }

    private fun formatToday(): String {
        // A new SimpleDateFormat per call means no instance is shared across IO coroutines, as the
        // class is not thread-safe; the pattern matches parseDate.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /**
     * 安装后30天内
     * 在30天中有多少天记录过.
     */
    fun getEnterAppCount(): Byte {
        var count = countRecent(enterAppDates)
        if (hasRecentConfigDate()) {
            // Adds 100 as a marker of a recent new-user open date; for example, 5 recent days
            // gives 105.
            count = (count + 100).toByte()
        }

        return count.toByte()
    }

    /**
     * 安装后30天内
     * 在30天中有多少天记录过.
     */
    fun getProcessVideoCount(): Byte {
        var count = countRecent(processVideoDates)
        if (hasRecentConfigDate()) {
            count = (count + 100).toByte()
        }
        return count.toByte()
    }

    private fun hasRecentConfigDate(): Boolean {
        if (!TextUtils.isEmpty(AppSettings.newUserOpenDate)) {
            val date = parseDate(AppSettings.newUserOpenDate)
            if (date != null) {
                // True when the stored open date lies within the last 30 days and not in the
                // future.
                return isWithinDays(date, Date(), -30)
            }
        }
        return false
    }

    private fun countRecent(dates: HashSet<String>): Byte {
        var count = 0
        try {
            for (str in dates) {
                val date = parseDate(str)
                // Unparseable strings give null and are skipped.
                if (date != null && isWithinDays(date, Date(), -30)) {
                    count++
                }
            }
        } catch (e: Exception) {
            // Any other exception ends the loop, and the days counted so far are returned.
            e.printStackTrace()
        }

        return count.toByte()
    }

    private fun isWithinDays(date: Date, today: Date, days: Int): Boolean {
        // Dates after the given today are never counted.
        if (date.after(today)) {
            return false
        }
        val calendar = Calendar.getInstance()
        calendar.time = today
        calendar.add(Calendar.DATE, days)
        val beforeDays = calendar.time
        // The cutoff is today shifted by days; with -30, a date 10 days back passes and one 31
        // days back fails. Dates parse to midnight, so today's entry passes and the one exactly 30
        // days back falls just before the cutoff.
        return beforeDays.time < date.time
    }

    private fun parseDate(dateStr: String): Date? {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        var result: Date? = null
        try {
            result = dateFormat.parse(dateStr)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return result
    }

}
