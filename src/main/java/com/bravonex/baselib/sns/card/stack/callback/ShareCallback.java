package com.bravonex.baselib.sns.card.stack.callback;

/** A result-page controller whose visibility the page tracks. */
public interface ShareCallback extends com.bravonex.baselib.sns.player.list.item.ShareCallback {
}
