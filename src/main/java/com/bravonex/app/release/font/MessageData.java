/*
 * Pairs a code with a payload for the DownloadHandler, which acts on code 178 with a
 * ProgressTarget payload.
 */
package com.bravonex.app.release.font;

public class MessageData {     
        public int code;
        public Object payload;
                
        public static MessageData of(Object payload, int code) {
               MessageData msg = new MessageData();
               msg.payload = payload;
               msg.code = code;
               return msg;
        }
}
