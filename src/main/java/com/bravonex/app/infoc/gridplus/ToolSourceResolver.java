/*
 * Translates the global AppConfig.entrySource into the byte code reported as the tool source,
 * using 99 for any value not matched.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.app.common.AppConfig;

public class ToolSourceResolver {

    // Maps the current entry source to the reported tool source
    public static byte getToolSource() {
        int toolSource;

        if (AppConfig.entrySource == 0) {
            toolSource = 1;
        } else if (AppConfig.entrySource == 5) {
            toolSource = 2;
        } else if (AppConfig.entrySource == 1
                || AppConfig.entrySource == 20) {
            toolSource = 3;
        } else if (AppConfig.entrySource == 4) {
            toolSource = 6;
        } else if (AppConfig.entrySource == 14) {
            toolSource = 8;
        } else if (AppConfig.entrySource == 15) {
            toolSource = 10;
        } else {
            // Any unlisted source, for example entrySource 2, yields 99; sources 1 and 20 both map
            // to 3.
            toolSource = 99;
        }
        // Every value assigned above fits in a byte, so the cast never changes it.
        return (byte) toolSource;
    }
}
