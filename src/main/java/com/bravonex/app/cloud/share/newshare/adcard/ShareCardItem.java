package com.bravonex.app.cloud.share.newshare.adcard;

/** A card of the result page's list. */
public interface ShareCardItem extends AdapterItem {
}
