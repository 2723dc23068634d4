/*
 * Stand-in for the Facebook Android SDK 4.x: the answer to a Graph API request.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject graphObject;

    GraphResponse(JSONObject graphObject) {
        this.graphObject = graphObject;
    }

    /** The answer as JSON: the status code and the data. */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("status", 200).put("data", graphObject).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
