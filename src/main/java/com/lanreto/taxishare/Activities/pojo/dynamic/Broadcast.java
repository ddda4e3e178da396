/*
 * Holds one message read from a JSON object, with no setters after construction.
 */
package com.lanreto.taxishare.Activities.pojo.dynamic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One admin broadcast message, as GetBroadcastMessages lists it.
 */
public class Broadcast {
    private String title;
    private String message;
    /**
     * Unix seconds.
     */
    private long timestamp;

    /**
     * Throws JSONException if any of the three keys is absent or msg_timestamp cannot be read as a
     * number, so no partly filled Broadcast is built.
     */
    public Broadcast(JSONObject object) throws JSONException {
        title = object.getString("msg_title");
        message = object.getString("msg_message");
        timestamp = object.getLong("msg_timestamp");
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
