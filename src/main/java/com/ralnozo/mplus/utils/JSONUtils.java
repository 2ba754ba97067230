package com.ralnozo.mplus.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JSONUtils {

    /**
     * Returns the value under key as text, or "" when json is empty or not a JSON object.
     */
    public static String getString(String json, String key) {
        try {
            // Nested objects and arrays come back as their JSON text, which string2Bean2 and
            // string2Array2 then parse again.
            return JSON.parseObject(json).getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for an empty string.
     */
    public static <T> T string2Bean(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * Parses the resultData object of a full response.
     */
    public static <T> T string2Bean2(String response, Class<T> clazz) {
        return string2Bean(getString(response, "resultData"), clazz);
    }

    /**
     * Parses the resultData array of a full response.
     */
    public static <T> List<T> string2Array2(String response, Class<T> clazz) {
        return JSON.parseArray(getString(response, "resultData"), clazz);
    }
}
