/*
 * Records a template detail view or click under grid_text_detail, with act 1 for a show and act 2
 * for a click.
 */
package com.bravonex.baselib.gridlog

data class TemplateDetailEvent(
    val functionType: Byte,
    val template_id: String,
    val act: Byte
) : BaseEvent() {
    override fun toString(): String {
        return "function_type=${functionType}&template_id=${template_id}&act=${act}"
    }

    override fun getEventName(): String = "grid_text_detail"

    companion object {

        /**
         * For example, logShow(2, "t9") reports function_type=2&template_id=t9&act=1.
         */
        fun logShow(functionType: Byte, textId: String) {
            TemplateDetailEvent(functionType, textId, 1).report()
        }

        fun logClick(functionType: Byte, textId: String) {
            TemplateDetailEvent(functionType, textId, 2).report()
        }
    }
}
