package com.sollerix.fanli.android.fragment;

import com.google.gson.Gson;

/**
 * Gson parsing shared by the views of this package.
 */
public class JsonUtil {

    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
