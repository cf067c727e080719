/*
 * Callback carrying a result's error code, remaining count, image id and response body.
 */
package com.bravonex.baselib;

public interface ResultListener {
  void onResult(int errCode, int countLeft, int image_id, String respBody);
}
