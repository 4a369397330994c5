/*
 * Stand-in for the Facebook SDK (Graph API request: Facebook's servers can't be reached from here, so a request is answered with what a caller put for its path through putResponse, and completes with an error for any other path; a sign-in service that can't be had here).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, JSONObject> sResponses = new HashMap<String, JSONObject>();

    private final String mPath;
    private final Callback mCallback;

    /**
     * Token, parameters and method are ignored; Facebook sends all three with the request.
     */
    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method, Callback callback) {
        mPath = path;
        mCallback = callback;
    }

    /** What the Graph API answers for the path, e.g. "/<postId>/likes". */
    public static void putResponse(String path, JSONObject response) {
        sResponses.put(path, response);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject response = sResponses.get(mPath);
                mCallback.onCompleted(response != null ? new GraphResponse(response, null)
                        : new GraphResponse(null, new FacebookRequestError("Graph API not reachable: " + mPath)));
            }
        });
    }
}
