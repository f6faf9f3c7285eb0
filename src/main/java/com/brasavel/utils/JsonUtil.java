/*
 * Wraps one shared Gson instance for bean and JSON conversion; the org.json helpers serialize with
 * Gson first and then reparse, so their keys follow Gson's field naming.
 */
package com.brasavel.utils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * Gson conversions, and org.json views of beans for code that reads single keys.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T toBean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    /**
     * Use this overload for generic types such as lists, where a Class would lose the element
     * type.
     */
    public static <T> T toBean(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    /**
     * Throws JSONException when Gson's output is not an object, for example for a null argument,
     * which serializes as null.
     */
    public static JSONObject fromObject(Object object) throws JSONException {
        return new JSONObject(GSON.toJson(object));
    }

    public static JSONArray objectToArray(String[] values) throws JSONException {
        return new JSONArray(GSON.toJson(values));
    }
}
