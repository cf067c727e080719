/*
 * Carries a single pick-tool byte as a grid_picktool_android event, and submit calls the inherited
 * report.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.baselib.gridlog.BaseEvent;

public class PickToolReport extends BaseEvent {

	private final byte pickTool;

	public PickToolReport(byte pickTool) {
		this.pickTool = pickTool;
	}

	@Override
	public String toString() {
		return "&picktool=" + pickTool;
	}

	public void submit() {
		super.report();
	}
	
	@Override
	public String getEventName() {
		return "grid_picktool_android";
	}

}
