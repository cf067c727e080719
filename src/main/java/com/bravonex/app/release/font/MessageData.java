package com.bravonex.app.release.font;

/**
 * Payload for handler code 8977; code 178 triggers the pending state.
 */
public class MessageData {     
        public int code;
        public Object payload;
                
        public static MessageData of(Object obj, int errorCode) {
               MessageData msg = new MessageData();
               msg.payload = obj;
               msg.code = errorCode;
               return msg;
        }
}
