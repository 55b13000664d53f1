/*
 * Gathers eight sections of data from a Metrics class loaded at runtime, calling its static
 * methods by reflection, and serialises them as one pretty-printed JSON object. Two helpers cover
 * the two target signatures, (Map) and (Context, Map). Each clears the caller's map, lets the
 * target fill it, and returns false instead of throwing on any failure. The public getters map
 * one-to-one onto target method names, and toJsonString calls them in a fixed order, reusing one
 * map.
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
 * Settings utility class to easily capture information from the Metrics class.
 *
 */

public class SettingsMetrics {    
	// Generic Metrics.method() utility functions

    private static boolean invokeMapParamMethod(String methodName, Context context, Map<String, Object> retinfo) {
        // Handles targets declared as static method(Map) with no Context; only getSelfInfo uses
        // this form. The context still serves to load the class.
        boolean res = false;
        retinfo.clear();

        try {
            Class<?> cls = ClassLoader.getDynamicClass(context, null, "com.welvatro.demo.lib.Metrics");
            Method method = cls.getMethod(methodName, Map.class);
            method.invoke(null, retinfo);
            res = true;
        } catch (Exception e) {
            Log.e("", "Failed to call Metrics." + methodName + ": ", e);
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Handles targets declared as static method(Context, Map). The map is cleared first, so a
     * failure leaves only what the target added before throwing.
     */
    private static boolean invokeContextMapParamMethod(String methodName, Context context, Map<String, Object> retinfo) {
        boolean res = false;
        retinfo.clear();

        try {
            Class<?> cls = ClassLoader.getDynamicClass(context, null, "com.welvatro.demo.lib.Metrics");
            Method method = cls.getMethod(methodName, Context.class, Map.class);
            method.invoke(null, context, retinfo);
            res = true;
        } catch (Exception e) {
            Log.e("", "Failed to call Metrics." + methodName + ": ", e);
        }

        return res;
    }

    public static boolean getMetricsHardwareInfo(Context context, Map<String, Object> retinfo) {
        return invokeContextMapParamMethod("addHardwareInfo", context, retinfo);
    }

    public static boolean getBatteryAndChargeAndDockInfo(Context context, Map<String, Object> retinfo) {
        return invokeContextMapParamMethod("addBatteryAndChargeAndDockInfo", context, retinfo);
    }

    public static boolean getBuildInfo(Context context, Map<String, Object> retinfo) {
        return invokeContextMapParamMethod("addBuildInfo", context, retinfo);
    }

    /**
     * Uses the Map-only helper, so the target addSelfInfo must take a single Map parameter.
     */
    public static boolean getSelfInfo(Context context, Map<String, Object> retinfo) {
        return invokeMapParamMethod("addSelfInfo", context, retinfo);
    }

    public static boolean getTimeInfo(Context context, Map<String, Object> retinfo) {
        return invokeContextMapParamMethod("addTimeInfo", context, retinfo);
    }

    public static boolean getTelephonyInfo(Context context, Map<String, Object> retinfo) {
        return invokeContextMapParamMethod("addTelephonyInfo", context, retinfo);
    }

    public static boolean getLocationInfo(Context context, Map<String, Object> retinfo) {
        boolean res = false;

        // Success alone is not enough: a call that returns normally but adds no entries yields
        // false.
        if(invokeContextMapParamMethod("addLocationIfAvailable", context, retinfo)) {
            res = retinfo.size() > 0;
        }
        return res;
    }

    public static boolean getConnectivityInfo(Context context, Map<String, Object> retinfo) {
        return invokeContextMapParamMethod("addConnectivityInfo", context, retinfo);
    }

    /**
     * JSON keys differ from the getter names: getSelfInfo fills "AppInfo" and
     * getBatteryAndChargeAndDockInfo fills "BatteryInfo". Keys keep insertion order because both
     * maps are LinkedHashMaps.
     */
    public static String toJsonString(Context context) {
        Map<String, Object> info = new LinkedHashMap<>();
        LinkedHashMap<String, Object> retinfo = new LinkedHashMap<>();

        getMetricsHardwareInfo(context, retinfo);
        // Each clone snapshots the shared map before the next getter clears and refills it;
        // without it, every key would show the last section.
        info.put("HardwareInfo", retinfo.clone());
        getBatteryAndChargeAndDockInfo(context, retinfo);
        info.put("BatteryInfo",  retinfo.clone());
        getBuildInfo(context, retinfo);
        info.put("BuildInfo",  retinfo.clone());
        getSelfInfo(context, retinfo);
        info.put("AppInfo",  retinfo.clone());
        getTimeInfo(context, retinfo);
        info.put("TimeInfo",  retinfo.clone());
        getTelephonyInfo(context, retinfo);
        info.put("TelephonyInfo",  retinfo.clone());
        getLocationInfo(context, retinfo);
        // Included even when getLocationInfo returned false, so a device with no location shows
        // "LocationInfo": {}.
        info.put("LocationInfo",  retinfo.clone());
        getConnectivityInfo(context, retinfo);
        info.put("ConnectivityInfo",  retinfo.clone());

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(info);
    }
}
