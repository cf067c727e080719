/*
 * Reports whether Build.MODEL exactly equals the single model name held in a fixed static set.
 */
package com.bravonex.imagelib.camera;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

public class LenovoA5000Check {

    private static final HashSet<String> MODELS = new HashSet<String>(Arrays.asList(
            "Lenovo A5000"
    ));

    /**
     * 是否是 A5000
     * @return
     */
    public static boolean isLenovoA5000() {
        return MODELS.contains(Build.MODEL);
    }

}
