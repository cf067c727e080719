/*
 * Callback contract with a single boolean check that an implementation answers whenever it is
 * asked.
 */
package com.bravonex.app.release.callback;

public interface ConditionCheck {

  boolean check();

}
