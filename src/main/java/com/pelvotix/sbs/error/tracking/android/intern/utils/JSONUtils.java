/*
 * Writes into org.json objects keyed by Constants or plain strings, catching JSONException so that
 * one bad value never stops a payload from being built. It also splits text into an array of lines
 * and appends to strings and arrays already present.
 */
package com.pelvotix.sbs.error.tracking.android.intern.utils;

import com.pelvotix.sbs.error.tracking.android.intern.Constants;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that never throw: a JSONException is logged and the value left out.
 */
public final class JSONUtils {

    private JSONUtils() {
        throw new IllegalAccessError();
    }

    public static void safePut(@NotNull JSONObject json, @NotNull Constants key, Object value) {
        try {
            // Android's JSONObject throws here for a NaN or infinite number, and a null value
            // removes the key instead of storing null.
            json.put(key.value, value);
        } catch (JSONException e) {
            Logger.e("Failed to put " + key.value, e);
        }
    }

    public static void safePutOpt(@NotNull JSONObject json, @NotNull Constants key, Object value) {
        safePutOpt(json, key.value, value);
    }

    /**
     * Skips a null value. A List or an array is wrapped into a JSONArray, which Android's
     * JSONObject would otherwise keep as its toString text.
     */
    public static void safePutOpt(@NotNull JSONObject json, @NotNull String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            json.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            Logger.e("Failed to put " + key, e);
        }
    }

    public static JSONArray saveStringToJsonArray(@NotNull String string) {
        JSONArray lines = new JSONArray();
        // Splits on \n or \r\n, so "a\r\nb\nc" gives ["a","b","c"]; split drops trailing empty
        // lines, and an empty string gives [""].
        for (String line : string.split("\r?\n")) {
            lines.put(line);
        }
        return lines;
    }

    public static void safePutAppendString(@NotNull JSONObject json, @NotNull Constants key, @NotNull String string) {
        // optString gives "" when the key is absent, so the first call stores the string alone;
        // "a" and then "b" yields "ab".
        safePut(json, key, json.optString(key.value) + string);
    }

    /**
     * Adds the elements at the end of the array already under the key, or puts the array.
     */
    public static void safeAppendToJsonArray(@NotNull JSONObject json, @NotNull Constants key, @NotNull JSONArray array) {
        // Also null when the key holds a value that is not an array; that value is then replaced
        // by the given array.
        JSONArray existing = json.optJSONArray(key.value);
        if (existing == null) {
            safePut(json, key, array);
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            // Appends in place, so anyone else holding the existing JSONArray sees the new
            // elements too.
            existing.put(array.opt(i));
        }
    }
}
