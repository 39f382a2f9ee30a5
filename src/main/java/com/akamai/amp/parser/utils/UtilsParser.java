package com.akamai.amp.parser.utils;

import com.akamai.amp.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small JSON helpers shared by the feed, media and config parsers.
 */
public class UtilsParser {

    private static final String TAG = "UtilsParser";

    /**
     * @return the JSON object the text holds, or null when it is null or not a JSON object
     */
    public static JSONObject getObjectFromString(String json) {
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            LogManager.error(TAG, "Invalid JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the object under key, or null when parent is null or the key holds no object
     */
    public static JSONObject getObj(String key, JSONObject parent) {
        if (parent == null) return null;
        return parent.optJSONObject(key);
    }

    /**
     * @return the string under key, or null when it is missing
     */
    public static String getString(String key, JSONObject parent) {
        if (parent == null || !parent.has(key) || parent.isNull(key)) return null;
        return parent.optString(key);
    }

    /**
     * The objects under key: those of an array, or the one object itself. Empty when missing.
     */
    public static List<JSONObject> getObjList(String key, JSONObject parent) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (parent == null) return list;
        JSONArray array = parent.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) list.add(item);
            }
        } else if (parent.optJSONObject(key) != null) {
            list.add(parent.optJSONObject(key));
        }
        return list;
    }

    /**
     * The strings of the array under key, or null when there is no array.
     */
    public static List<String> getStringList(String key, JSONObject parent) {
        if (parent == null) return null;
        JSONArray array = parent.optJSONArray(key);
        if (array == null) return null;
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
