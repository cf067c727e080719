/*
 * Event type for layout loads; Loaded carries the list of layouts.
 */
package com.bravonex.app.cloud.layouts

sealed class CloudLayoutEvent {
    data class Loaded(val layouts: List<CloudLayoutData>) : CloudLayoutEvent()
}
