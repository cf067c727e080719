/*
 * Records a polaroid action and a package name, and toString emits the package name under the key
 * share.
 */
package com.bravonex.baselib.gridlog

data class PolaroidEvent(
    val act: Int = 0,
    val pkgName: String = "",
    ) : BaseEvent() {
    override fun toString(): String {
        return "act=$act&share=$pkgName"
    }

    override fun getEventName(): String = "grid_polaroid"

    companion object {

    }
}
