// Stand-in for the vivo Push SDK's pass-through message: a body and its key/value params.
package com.vivo.push.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class UnvarnishedMessage {

    private final String message;
    private final Map<String, String> params;

    public UnvarnishedMessage(String message, Map<String, String> params) {
        this.message = message;
        this.params = params;
    }

    public String getMessage() {
        return message;
    }

    /** The whole message as JSON: {"message": ..., "params": {...}}, or null if it cannot be written. */
    public String unpackToJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("message", message == null ? "" : message);
            JSONObject paramJson = new JSONObject();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    paramJson.put(entry.getKey(), entry.getValue());
                }
            }
            json.put("params", paramJson);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
