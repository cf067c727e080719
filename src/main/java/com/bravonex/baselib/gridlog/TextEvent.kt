/*
 * Records text-feature actions under grid_text, and its helpers fix the act, background type and
 * source for common cases.
 */
package com.bravonex.baselib.gridlog

data class TextEvent(
    val functionType: Byte,
    val act: Byte,
    val backgroundType: Byte = 0,
    val source: Byte = 1,
) : BaseEvent() {

    override fun toString(): String {
        return "function_type=$functionType&act=$act&background_type=$backgroundType&source=$source"
    }

    override fun getEventName(): String = "grid_text"

    companion object {
        fun logOpen(functionType: Byte, source: Byte) {
            TextEvent(functionType, 1, 0, source).report()
        }

        /**
         * Closing always uses act 2, background 0 and source 2, so logClose(3) gives
         * function_type=3&act=2&background_type=0&source=2.
         */
        fun logClose(functionType: Byte) {
            TextEvent(functionType, 2, 0, 2).report()
        }

        /**
         * The constructor's source defaults to 1, but logAct defaults source to 0.
         */
        fun logAct(functionType: Byte, act: Byte, source: Byte = 0) {
            TextEvent(functionType, act, 0, source).report()
        }
    }
}
