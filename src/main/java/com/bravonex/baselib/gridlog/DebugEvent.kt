/*
 * Carries a generic debug record of three Ints, one String and two Longs under the name
 * grid_debug_cmc, with nested enums supplying Int codes for the slots.
 */
package com.bravonex.baselib.gridlog

data class DebugEvent(
    val debugInt0: Int = 0,
    val debugInt1: Int = 0,
    val debugInt2: Int = 0,
    val debugString3: String = "",
    val debugLong4: Long = 0,
    val debugLong5: Long = 0
) : BaseEvent() {

    override fun toString(): String {
        return "debug_key_int_0=${debugInt0}&debug_key_int_1=${debugInt1}&debug_key_int_2=${debugInt2}&debug_key_string_3=${debugString3}" +
                "&debug_key_long_4=${debugLong4}&debug_key_long_5=${debugLong5}"
    }

    override fun getEventName(): String = "grid_debug_cmc"

    companion object {
        /**
         * Reports a font-count record: debugInt0 gets HAS_FONTS_COUNT's 3, the other two Int slots
         * get -1, the count goes in as text and compCost goes in debugLong4, so logCount(12, 340)
         * gives
         * debug_key_int_0=3&debug_key_int_1=-1&debug_key_int_2=-1&debug_key_string_3=12&debug_key_long_4=340&debug_key_long_5=0.
         */
        fun logCount(countNumbers: Int, compCost: Long) {
            DebugEvent(
                debugInt0 = DebugActionType.HAS_FONTS_COUNT.value,
                debugInt1 = -1,
                debugInt2 = -1,
                debugString3 = countNumbers.toString(),
                debugLong4 = compCost,
                debugLong5 = 0,
            ).report()
        }
    }

    enum class DebugSceneType(val value: Int) {
        EDITOR(1),
        STORE(2)
    }

    enum class DebugActionType(val value: Int) {
        DISPLAY(1),
        DOWNLOAD(2),
        HAS_FONTS_COUNT(3)
    }

    enum class CompressType(val value: Int) {
        COMPRESS_AGAIN(1),
        CRASH(2)
    }

    enum class SpeedSupportType(val value: Int) {
        NOT_SUPPORT_1X_SPEED(1),
        NOT_SUPPORT_1_5_X_SPEED(2),
        NOT_SUPPORT_2X_SPEED(3)
    }
}
