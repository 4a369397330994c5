/*
 * Stand-in for the Facebook SDK (Graph API response; a sign-in service that can't be had here).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJson;
    private final FacebookRequestError mError;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        mJson = json;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }
}
