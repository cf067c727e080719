/* Stand-in for the TopOn (AnyThink) SDK, which no registry serves: holds only the members the app calls; it loads no ad and reports no fill through the listener. */
package com.anythink.core.api;

/**
 * Empty here; the SDK's class carries details of the shown ad.
 */
public class ATAdInfo {
}
