/*
 * Stand-in for the Facebook Android SDK 4.x: a Graph API request. Facebook's servers can't be
 * reached, so the answer, given on the main thread, describes the request that it got: user,
 * method, path, and each parameter's name with its size.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse(describe()));
            }
        });
    }

    private JSONObject describe() {
        JSONObject graphObject = new JSONObject();
        try {
            graphObject.put("user", accessToken.getUserId());
            graphObject.put("method", httpMethod.name());
            graphObject.put("path", graphPath);
            JSONObject sizes = new JSONObject();
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                sizes.put(key, value instanceof byte[] ? ((byte[]) value).length : String.valueOf(value).length());
            }
            graphObject.put("params", sizes);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return graphObject;
    }
}
