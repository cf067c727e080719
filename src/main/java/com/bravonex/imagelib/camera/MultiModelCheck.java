/*
 * Checks whether Build.MODEL exactly equals one of the three model names held in a static set.
 */
package com.bravonex.imagelib.camera;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

public class MultiModelCheck {
    private static final HashSet<String> MODELS = new HashSet<String>(Arrays.asList(
            "ASUS_T00F",
            "GT-I9500",
            "XT1033"
    ));

	public static boolean isListedModel() {
		return MODELS.contains(Build.MODEL);
	}

}
