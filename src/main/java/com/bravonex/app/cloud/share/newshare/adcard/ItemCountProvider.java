/*
 * Reports a count as a single int to whoever asks.
 */
package com.bravonex.app.cloud.share.newshare.adcard;

public interface ItemCountProvider {
  int getCount();
}
