// Stand-in for the old Sina Weibo share SDK 3.x (not served by any registry): WeiboShareException.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends RuntimeException {
    public WeiboShareException(String message) {
        super(message);
    }
}
