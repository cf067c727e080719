/*
 * Pairs a template id with an act code, defaulting to an empty id and act 0, under
 * grid_editdetail_template.
 */
package com.bravonex.baselib.gridlog

data class TemplateEditEvent(
    val templateId: String = "",
    val act: Byte = 0,
) : BaseEvent() {

    override fun toString(): String {
        return "template_id=${templateId}&act=${act}"
    }

    override fun getEventName(): String = "grid_editdetail_template"

    companion object
}
