package com.lz.beauty.compare.shop.support.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /** The JSON object that an answer holds, or null where it holds none. */
    public static JSONObject toJson(Object answer) {
        try {
            return new JSONObject(String.valueOf(answer));
        } catch (JSONException e) {
            return null;
        }
    }
}
