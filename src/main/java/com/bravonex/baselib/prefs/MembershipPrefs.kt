/*
 * A rendezvous channel: each send suspends until a receiver takes the radius, and nothing is
 * buffered.
 */
package com.bravonex.baselib.prefs

import kotlinx.coroutines.channels.Channel

/** Shared by the background panels: the colour panel's radius control sends, the sub list applies. */
object MembershipPrefs {
    val radiusChannel = Channel<Int>(Channel.RENDEZVOUS)
}
