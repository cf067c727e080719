/*
 * Adds getLayoutId to the tracked-item contract of the player list.
 */
package com.bravonex.baselib.sns.feed.share.callback;

/** A feed card: a tracked list item that names the layout it is shown with. */
public interface ShareCallback extends com.bravonex.baselib.sns.player.list.item.ShareCallback {
    int getLayoutId();
}
