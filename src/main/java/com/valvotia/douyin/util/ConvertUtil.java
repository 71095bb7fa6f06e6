package com.valvotia.douyin.util;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Converts the "extras" of requests and responses between JS objects and Bundles.
 */
public class ConvertUtil {

    /**
     * Strings, numbers and booleans keep their type, a nested object becomes a nested Bundle,
     * anything else is stored as its string form. null gives null.
     */
    public static Bundle convertToBundle(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, convertToBundle((JSONObject) value));
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /**
     * The reverse of convertToBundle: a nested Bundle becomes a nested object. null gives null.
     */
    public static JSONObject convertBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            jsonObject.put(key, value instanceof Bundle ? convertBundle((Bundle) value) : value);
        }
        return jsonObject;
    }
}
