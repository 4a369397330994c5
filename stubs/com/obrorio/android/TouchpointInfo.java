/*
 * Stand-in for the offer SDK's facade (an offer's fields, as the server sends them in JSON; the SDK's servers can't be had here).
 */
package com.obrorio.android;

import org.json.JSONObject;

public class TouchpointInfo {

    private final JSONObject mJson;

    public TouchpointInfo(JSONObject json) {
        mJson = json;
    }

    public Object get(String key) {
        return mJson.opt(key);
    }

    public String getTitle() {
        return mJson.optString("title", null);
    }

    public String getDescription() {
        return mJson.optString("description", null);
    }

    public String getRewardName() {
        return mJson.optString("reward_name", null);
    }

    public int getVcReward() {
        return mJson.optInt("vc_reward", 0);
    }

    public String getButtonLabel() {
        return mJson.optString("button_label", null);
    }
}
