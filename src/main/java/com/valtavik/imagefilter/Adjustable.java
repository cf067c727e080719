/*
 * Single-method callback that receives an integer amount; GouacheFilter implements it to relay
 * blur progress.
 */
package com.valtavik.imagefilter;

public interface Adjustable {
	public void setAmount(int value);
}
