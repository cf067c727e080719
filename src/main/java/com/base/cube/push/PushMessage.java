/*
 * Holds a push action name and its info JSON exactly as given, with read-only accessors. Neither
 * value is checked for null.
 */
package com.base.cube.push;

import org.json.JSONObject;

public class PushMessage {

    private String action;

    private JSONObject info;

    public PushMessage(String action, JSONObject info) {
        this.action = action;
        this.info = info;
    }

    public String getAction() {
        return action;
    }

    public JSONObject getInfo() {
        return info;
    }
}
