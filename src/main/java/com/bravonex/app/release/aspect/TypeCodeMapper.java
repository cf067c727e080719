/*
 * Maps UI type 3 to code 1, 4 to 4, and every other value to 2.
 */
package com.bravonex.app.release.aspect;

public class TypeCodeMapper {

    public static int toCode(int typeFromUI) {
        switch (typeFromUI) {
            case 3:
                return 1;
            case 4:
                return 4;
            default:
                return 2;
        }
    }
}
