package com.bravonex.baselib.sns.data.list.item;

/** A list item an AutoPlayContract.ItemProvider hands out. */
public interface ShareCallback extends com.bravonex.baselib.sns.player.list.item.ShareCallback {
}
