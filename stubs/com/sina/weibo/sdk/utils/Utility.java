// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): Utility.generateGUID.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
