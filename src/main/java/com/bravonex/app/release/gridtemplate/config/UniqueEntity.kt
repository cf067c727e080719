/*
 * Gives each instance a fresh random UUID string at construction, held in a public var.
 */
package com.bravonex.app.release.gridtemplate.config

import java.util.UUID

open class UniqueEntity {
    var uuid:String = UUID.randomUUID().toString()
}
