package com.bravonex.app.cloud.share.newshare.adcard;

import com.bravonex.baselib.common.BaseViewHolder;

/**
 * A list item that binds its own view and follows the host's lifecycle.
 */

public interface AdapterItem {


  void onPause();

  void onResume();

  void onDestroy();

  int getItemType();

  void bindView(BaseViewHolder holder, int position);

}
