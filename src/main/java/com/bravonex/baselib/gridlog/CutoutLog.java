/*
 * Carries four byte fields that callers assign directly, each 0 by default, and serializes them as
 * an act/draw/remove/feather query string.
 */
package com.bravonex.baselib.gridlog;

public final class CutoutLog extends BaseEvent {

	public byte act;
	public byte draw;
	public byte remove;
	public byte feather;

	@Override
	public String toString() {
		return "act=" + act + "&draw=" + draw + "&remove=" + remove + "&feather=" + feather;
	}

	@Override
	public String getEventName() {
		return "grid_cutout_android";
	}
}
