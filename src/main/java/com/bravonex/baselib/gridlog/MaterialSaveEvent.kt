/*
 * Records a saved material by type and id under grid_material_save, and logSave builds the event
 * and reports it in one call.
 */
package com.bravonex.baselib.gridlog

data class MaterialSaveEvent(
    val materialType: Byte,
    val material_id: String
) : BaseEvent() {

    override fun toString(): String {
        return "material_type=$materialType&material_id=$material_id"
    }

    override fun getEventName(): String = "grid_material_save"

    companion object {
        fun logSave(materialType: Byte, materialId: String) {
            MaterialSaveEvent(materialType, materialId).report()
        }
    }
}
