/*
 * Share callback that also exposes a position, an item count and binding of a BaseViewHolder at a
 * given position.
 */
package com.bravonex.app.newhome.cards;

import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.sns.feed.share.callback.ShareCallback;

public interface HomeSnsCallback extends ShareCallback {
  int getPosition();

  void bindItem(BaseViewHolder baseViewHolder, int position);

  int getCount();
}
