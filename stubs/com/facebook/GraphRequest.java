/*
 * Stand-in for the Facebook SDK (Graph API request: Facebook's servers can't be reached from here, so every request completes with an error; a sign-in service that can't be had here).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String mPath;
    private final Callback mCallback;

    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method, Callback callback) {
        mPath = path;
        mCallback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(new GraphResponse(null,
                        new FacebookRequestError("Graph API not reachable: " + mPath)));
            }
        });
    }
}
