package com.bravonex.baselib.sns.view.visibility.item;

/** An item that reports its exposure when it comes into view. */
public interface ShareCallback extends com.bravonex.baselib.sns.data.list.item.ShareCallback {
}
