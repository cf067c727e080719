/*
 * Constants shared by the cloud library's sharing code.
 */
package com.bravonex.cloudlib.common;

public class CloudConstants {
    /** Text sent with a shared picture. */
    public static final String SHARE_TEXT = "#PhotoGrid";
}
