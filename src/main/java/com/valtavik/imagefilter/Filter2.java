package com.valtavik.imagefilter;

public abstract class Filter2 {
	/**
	 * Shared tag for filter timing log messages.
	 */
	public final String logTag = "ImageFilter";
}
