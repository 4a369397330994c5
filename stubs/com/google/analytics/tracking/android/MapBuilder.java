/*
 * Stand-in for Google Analytics v3's hit builder (an analytics service that can't be had here).
 */
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createTransaction(String id, String affiliation, Double revenue,
                                               Double tax, Double shipping, String currency) {
        return new MapBuilder().set("&t", "transaction").set("&ti", id).set("&ta", affiliation)
                .set("&tr", String.valueOf(revenue)).set("&tt", String.valueOf(tax))
                .set("&ts", String.valueOf(shipping)).set("&cu", currency);
    }

    public static MapBuilder createItem(String id, String name, String sku, String category,
                                        Double price, Long quantity, String currency) {
        return new MapBuilder().set("&t", "item").set("&ti", id).set("&in", name).set("&ic", sku)
                .set("&iv", category).set("&ip", String.valueOf(price))
                .set("&iq", String.valueOf(quantity)).set("&cu", currency);
    }

    public MapBuilder set(String key, String value) {
        mMap.put(key, value);
        return this;
    }

    public MapBuilder setAll(Map<String, String> params) {
        if (params != null) {
            mMap.putAll(params);
        }
        return this;
    }

    public MapBuilder setCampaignParamsFromUrl(String url) {
        Uri uri = Uri.parse(url);
        // Only these five utm parameters are read, unlike the real Google Analytics v3 builder,
        // which also takes gclid from the URL.
        String[][] keys = {{"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
                {"utm_term", "&ck"}, {"utm_content", "&cc"}};
        for (String[] key : keys) {
            if (uri.getQueryParameter(key[0]) != null) {
                mMap.put(key[1], uri.getQueryParameter(key[0]));
            }
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
