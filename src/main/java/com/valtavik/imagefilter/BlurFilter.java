/*
 * Adds blur mode constants and a menu label to Filter2; pixels pass through the inherited
 * filterPixels unchanged.
 */
package com.valtavik.imagefilter;

public class BlurFilter extends Filter2 {

	public static int MODE_DEFAULT = 0;
	public static int MODE_BOX = 1;
	public static int MODE_GAUSSIAN = 2;
	
	public BlurFilter() {
	}

	public String toString() {
		return "Blur/Convolve...";
	}

}
