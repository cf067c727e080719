package com.bravonex.baselib.sns;

/**
 * T is decided at each call, so implementations must check the runtime type.
 */
public interface SnsCallback {
  /**
   * On response is transferred back to caller, handle the event by type of T responded.
   *
   * @param <T>  type of response
   */
  <T> void onResult(T snsBaseResponse);
}
