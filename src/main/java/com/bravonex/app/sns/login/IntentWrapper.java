/*
 * Holds a single Android Intent in a public field that is set by the constructor.
 */
package com.bravonex.app.sns.login;

import android.content.Intent;

public class IntentWrapper {

  public Intent intent;

  public IntentWrapper(Intent intent) {
    this.intent = intent;
  }
}
