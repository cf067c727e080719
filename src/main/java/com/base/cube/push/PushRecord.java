/*
 * Holds a keyed, timestamped push value, with every field set once in the constructor. extra is
 * stored but has no getter, so only the key, timestamp and value can be read back.
 */
package com.base.cube.push;

public class PushRecord {

    private String key;
    private long timestamp;
    private String value;
    private String extra;

    public PushRecord(String key, long timestamp, String value, String extra) {
        this.key = key;
        this.timestamp = timestamp;
        this.value = value;
        this.extra = extra;
    }

    public String getKey() {
        return key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getValue() {
        return value;
    }
}
