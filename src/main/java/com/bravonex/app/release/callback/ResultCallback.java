/*
 * Callback contract that receives a ConditionCheck, which the receiver can query for a boolean
 * result.
 */
package com.bravonex.app.release.callback;

public interface ResultCallback {

  void onResult(ConditionCheck conditionCheck);

}
