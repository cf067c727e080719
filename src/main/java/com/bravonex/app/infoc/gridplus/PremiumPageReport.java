/*
 * Wraps one act byte as a grid_premium_page event; the static report builds and reports an
 * instance in one call.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

public class PremiumPageReport extends BaseEvent {

	private byte act;

	public PremiumPageReport(byte act) {
		this.act = act;
	}

	@Override
	public String toString() {
		return "act=" + act;
	}

	public static void report(byte act) {
		new PremiumPageReport(act).report();
	}

	@Override
	public String getEventName() {
		return "grid_premium_page";
	}

}
