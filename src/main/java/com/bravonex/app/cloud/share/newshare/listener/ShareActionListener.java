/*
 * Receives the numeric id of a chosen share action.
 */
package com.bravonex.app.cloud.share.newshare.listener;

public interface ShareActionListener {
  void onActionSelected(int actionId);
}
