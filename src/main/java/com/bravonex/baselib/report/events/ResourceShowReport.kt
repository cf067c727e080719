/*
 * Builds the grid_resource_show event, which the companion's report() makes and sends in one call.
 */
package com.bravonex.baselib.report.events

import com.bravonex.baselib.gridlog.BaseEvent

/** A resource list (or one resource of it) was shown in a scene. */
class ResourceShowReport(
    private val action: Byte,
    private val scene: Byte,
    private val resourceId: String,
    private val position: Int
) : BaseEvent() {
    /**
     * For action 1, scene 2, id "a" at position 0 this gives
     * action=1&scene=2&resource_id=a&position=0.
     */
    override fun toString(): String = "action=$action&scene=$scene&resource_id=$resourceId&position=$position"

    override fun getEventName(): String = "grid_resource_show"

    companion object {
        fun report(action: Byte, scene: Byte, resourceId: String, position: Int) =
            ResourceShowReport(action, scene, resourceId, position).report()
    }
}
