/*
 * Result of a font action, sent as what 8978: the payload is the font, the code is the action and
 * success is its outcome.
 */
package com.bravonex.app.release.font;

public class ResultMessage
{ 
	public Object payload;
	public int code;
	public boolean success;

	public static ResultMessage of(Object payload, int code, boolean success) 
	{
		ResultMessage msg = new ResultMessage();
		msg.payload = payload;
		msg.code = code;
		msg.success = success;
		return msg;
	}
}
