package com.bravonex.baselib.sns.visibility.calculator.items;

/** A result-page card whose visibility the page tracks. */
public interface ShareCallback extends com.bravonex.baselib.sns.player.list.item.ShareCallback {
}
