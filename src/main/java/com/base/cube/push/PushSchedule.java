/*
 * Holds one scheduled push task: its id, raw source line, begin and end times, content and extras.
 * Ordering uses beginTime alone, so sorting a list of schedules puts the earliest start first.
 */
package com.base.cube.push;

import org.json.JSONObject;

/**
 * Raw Comparable, so compareTo takes an Object and casts it. A non-PushSchedule argument throws
 * ClassCastException, and a null argument throws NullPointerException.
 */
public class PushSchedule implements Comparable {

    private String taskId;
    private String rawLine;
    private long beginTime;
    private long endTime;
    private String content;
    private JSONObject extras;

    @Override
    public int compareTo(Object schedule) {
        return compareByBeginTime((PushSchedule) schedule);
    }

    public long getEndTime() {
        return endTime;
    }

    public String getContent() {
        return content;
    }

    public PushSchedule(String taskId, String rawLine, long beginTime, long endTime, String content, JSONObject extras) {
        this.taskId = taskId;
        this.rawLine = rawLine;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.content = content;
        this.extras = extras;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getRawLine() {
        return rawLine;
    }

    public JSONObject getExtras() {
        return extras;
    }

    /**
     * Long.compare avoids the overflow that subtracting longs could cause. Two schedules with
     * begin times 100 and 100 compare as 0 whatever their end times.
     */
    public int compareByBeginTime(PushSchedule schedule) {
        return Long.compare(this.beginTime, schedule.beginTime);
    }

}
