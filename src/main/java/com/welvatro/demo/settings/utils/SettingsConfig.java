/*
 * Calls static methods on a Config class that is loaded at runtime through
 * ClassLoader.getDynamicClass and invoked by reflection, and merges two of their results into one
 * pretty-printed JSON object. Each lookup clears the caller's map and lets the target method fill
 * it. On failure it returns false instead of throwing.
 */
package com.welvatro.demo.settings.utils;

import android.content.Context;

import com.welvatro.util.ClassLoader;
import com.welvatro.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings utility class to easily capture information from the Config class.
 *
 */

public class SettingsConfig {
    /**
     * Returns the value of a static no-argument method, or null if loading, lookup or invocation
     * fails.
     */
    private static Object invoke0ParamMethod(String methodName, Context context) {
        Object obj = null;

        try {
            Class<?> cls = ClassLoader.getDynamicClass(context, null, "com.welvatro.demo.lib.Config");
            Method method = cls.getMethod(methodName);
            obj = method.invoke( null);
        } catch (Exception e) {
            Log.e("", "Failed to call Config." + methodName + ": ", e);
        }

        return obj;
    }

    /**
     * The target must be static and take exactly (Context, Map). The map is cleared first, so
     * after a failure it holds only what the method added before throwing.
     */
    private static boolean invokeContextMapParamMethod(String methodName, Context context, Map<String, Object> retinfo) {
        boolean res = false;
        retinfo.clear();

        try {
            Class<?> cls = ClassLoader.getDynamicClass(context, null, "com.welvatro.demo.lib.Config");
            Method method = cls.getMethod(methodName, Context.class, Map.class);
            method.invoke(null, context, retinfo);
            res = true;
        } catch (Exception e) {
            Log.e("", "Failed to call Config." + methodName + ": ", e);
        }

        return res;
    }

    public static boolean getConfigInfo(Context context, Map<String, Object> retinfo) {
        return invokeContextMapParamMethod("getConfigInfo", context, retinfo);
    }

    public static boolean getPackageInfo(Context context, Map<String, Object> retinfo) {
        return invokeContextMapParamMethod("getPackageInfo", context, retinfo);
    }

    public static String toJsonString(Context context) {
        Map<String, Object> info = new LinkedHashMap<>();
        LinkedHashMap<String, Object> retinfo = new LinkedHashMap<>();

        getConfigInfo(context, retinfo);
        // A single map is reused, so the clone snapshots it before the next call clears it.
        // Without the clone, both keys would point at one map holding PackageInfo.
        info.put("ConfigInfo", retinfo.clone());
        getPackageInfo(context, retinfo);
        info.put("PackageInfo", retinfo.clone());
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Return values are ignored, so a failed lookup shows as an empty object, for example
        // {"ConfigInfo": {}, "PackageInfo": {...}}.
        return gson.toJson(info);
    }
}
