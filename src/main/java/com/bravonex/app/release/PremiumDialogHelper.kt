/*
 * Chooses and shows a premium dialog through DialogUtils and returns its result. An app preference
 * decides between the legacy dialogs and NewPremiumDlgFragment; among the legacy ones, `promoType`
 * picks the custom or the plain fragment. The object also turns a numeric source into an ordered
 * JSONArray of feature names, using two embedded JSON tables. Both tables are parsed on first use
 * and then cached in the object's fields.
 */
package com.bravonex.app.release

import androidx.fragment.app.FragmentManager
import com.bravonex.app.home.release.CustomPremiumDlgFragment
import com.bravonex.app.home.release.PremiumDlgFragment
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.util.AppPrefUtils
import com.bravonex.baselib.util.CarrierTypeDetector
import org.json.JSONArray
import org.json.JSONObject

object PremiumDialogManager {

    /**
     * Passes a `promoType` of 0, which falls outside 1..7, so legacy mode shows the plain
     * PremiumDlgFragment.
     */
    fun showPremiumDialog(scene: Byte, iconIndex: Byte, materialId: String, listener: PremiumDialogListener?, cancelable: kotlin.Boolean, supportFragmentManager: FragmentManager): kotlin.Boolean =
        showPremiumDialog(scene, iconIndex, materialId, listener, cancelable, supportFragmentManager, 0)

    /**
     * @param promoType 1..7 时使用 CustomPremiumDlgFragment
     */
    fun showPremiumDialog(scene: Byte, iconIndex: Byte, materialId: String, listener: PremiumDialogListener?, cancelable: kotlin.Boolean, supportFragmentManager: FragmentManager, promoType: Int): kotlin.Boolean {
        val result: kotlin.Boolean
        // The preference check comes first, so outside legacy mode `promoType` is ignored and
        // NewPremiumDlgFragment is always used.
        if (AppPrefUtils.useLegacyPremiumDialog()) {
            // For example, a `promoType` of 3 shows CustomPremiumDlgFragment, while 0 or 8 shows
            // PremiumDlgFragment.
            if (promoType in 1..7) {
                // 定制弹窗
                result = DialogUtils.showDialog(
                    supportFragmentManager,
                    CustomPremiumDlgFragment.newInstance(
                        scene, iconIndex, materialId, listener, supportFragmentManager, cancelable, promoType
                    ),
                    "CustomPremiumDlgFragment"
                )
            } else {
                result = DialogUtils.showDialog(
                    supportFragmentManager,
                    PremiumDlgFragment.newInstance(scene, iconIndex, materialId, listener, supportFragmentManager, cancelable),
                    "PremiumDlgFragment"
                )
            }
        } else {
            result = DialogUtils.showDialog(
                supportFragmentManager,
                NewPremiumDlgFragment.newInstance(
                    scene,
                    iconIndex,
                    materialId,
                    listener,
                    supportFragmentManager,
                    cancelable
                ),
                NewPremiumDlgFragment.TAG
            )
        }
        return result
    }

    /**
     * 返回当前样式索引，由 CarrierTypeDetector 提供
     */
    fun getCurrentStyle(): Int = CarrierTypeDetector.carrierType

    /**
     * Implementers must handle `OnSubScribeSuccess`; the two dismissal callbacks may be left as
     * their empty defaults.
     */
    interface PremiumDialogListener {
        fun OnSubScribeSuccess()
        // Empty defaults so listeners need not handle dismissal.
        fun onDialogDismiss() {}
        fun onSubscribeSuccessDialogDismiss() {}
    }

    // ── ICON_SOURCE / ICON_SEQUENCE 缓存 ──

    private var iconSourceCache: Map<Int, String>? = null
    /**
     * Both caches start as null and are filled by `getIconSequence` the first time it needs them.
     */
    private var iconSequenceCache: Map<String, JSONArray>? = null

    /**
     * Inverts the table so that each numeric id maps to its group letter; for example, 20 maps to
     * "F" and 3 maps to "D".
     */
    private fun parseIconSource(): Map<Int, String> {
        val json = """{
"icon_source": {
"A": [16,34,38,41,44,46,47,48,49],
"B": [1,2,4,8,9,12,13,14,15,21,22,23,24,25,26,27,28,29,30,31,32,33,39,40,42,43],
"C": [5,7,17,35,37,50,52],
"D": [3,18,57],
"E": [6,10,11,19,36,45],
"F": [20],
"G": [53,54,55,56]
}
}
"""
        val jsonObject = JSONObject(json)
        val map = mutableMapOf<Int, String>()
        jsonObject.optJSONObject("icon_source")?.let { sourceObj ->
            sourceObj.keys().forEach { seqType ->
                val ids = sourceObj.getJSONArray(seqType)
                for (i in 0 until ids.length()) {
                    // If an id were listed under two letters, the letter read last would overwrite
                    // the earlier one.
                    map[ids.getInt(i)] = seqType
                }
            }
        }
        return map
    }

    /**
     * Maps each group letter to its JSONArray of feature names, keeping the order they are listed
     * in.
     */
    private fun parseIconSequence(): Map<String, JSONArray> {
        val json = """{
"icon_sequence": {
"A": ["layout", "backgrounds", "filters", "stickers", "text", "watermark", "hd", "videotime", "noad"],
"B": ["backgrounds", "filters", "stickers", "layout", "text", "watermark", "hd", "videotime", "noad"],
"C": ["hd", "videotime", "layout", "backgrounds", "filters","stickers", "text", "watermark", "noad"],
"D": ["videotime", "hd", "layout", "backgrounds", "filters","stickers", "text", "watermark", "noad"],
"E": ["watermark", "layout", "backgrounds", "filters","stickers", "text", "hd", "videotime", "noad"],
"F": ["noad", "layout", "backgrounds", "filters","stickers", "text", "watermark", "hd", "videotime"],
"G": ["text", "backgrounds", "filters", "stickers", "layout", "watermark", "hd", "videotime", "noad"]
}
}
"""
        val jsonObject = JSONObject(json)
        val map = mutableMapOf<String, JSONArray>()
        jsonObject.optJSONObject("icon_sequence")?.let { seqObj ->
            seqObj.keys().forEach { seqType ->
                map[seqType] = seqObj.getJSONArray(seqType)
            }
        }
        return map
    }

    /**
     * 根据来源获取对应的展示顺序，未知来源使用 "A"
     */
    fun getIconSequence(source: Int): JSONArray? {
        // Each table is parsed at most once while its cache is non-null.
        if (iconSequenceCache == null) {
            iconSequenceCache = parseIconSequence()
        }
        if (iconSourceCache == null) {
            iconSourceCache = parseIconSource()
        }
        // An id missing from the source table falls back to "A". For example, 20 yields "F", whose
        // sequence begins with "noad", while 99 yields the "A" sequence, which begins with
        // "layout".
        val seqType = iconSourceCache!![source] ?: "A"
        // Every letter in the source table also has an entry in the sequence table, so a known
        // letter returns an array.
        return iconSequenceCache!![seqType]
    }
}
