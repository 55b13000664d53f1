/*
 * Maps resource names to ids by reflecting on public static int fields of two classes passed to
 * init, one for booleans and one for strings. init must run first; until it does, the lookups
 * throw NullPointerException. getStringRes with a default wraps the string lookup and returns text
 * instead of an id.
 */
package com.welvatro.util;

import android.content.res.Resources;

import java.lang.reflect.Field;

public class ResourceProxy {
    private static Class boolBundle;

    private static Class stringBundle;
    private static final String LOG_ID = ResourceProxy.class.getSimpleName();

    
    /**
     * Kept only as a forwarder to getBooleanResID.
     */
    @Deprecated
    public static int getBooleanRes(String key) throws NoSuchFieldException, NullPointerException, IllegalAccessException {
        return getBooleanResID(key);
    }
    public static int getBooleanResID(String key) throws NoSuchFieldException, NullPointerException, IllegalAccessException {
        // getField finds only public fields, and an unknown name throws NoSuchFieldException.
        // getInt(null) reads the field as static.
        Field fld = boolBundle.getField(key);
        return fld.getInt(null);
    }

    @Deprecated
    public static int getStringRes(String key) throws NoSuchFieldException, NullPointerException, IllegalAccessException {
        return getStringResID(key);
    }
    public static int getStringResID(String key) throws NoSuchFieldException, NullPointerException, IllegalAccessException {
        Field fld = stringBundle.getField(key);
        return fld.getInt(null);
    }

    /**
     * Any failure, whether a missing field, an unknown resource id or init not having run, yields
     * _default plus a warning.
     */
    public static String getStringRes(Resources res, String resourceKey, String _default) {
        String str = _default;
        try {
            str = res.getString(getStringResID(resourceKey));
        } catch (Exception ignored) {
            Log.w(LOG_ID, "Couldn't load resource " + resourceKey + ", does it exist?");
        }
        return str;
    }
    
    public static void init(Class boolRClass, Class stringRClass) {
        boolBundle = boolRClass;
        stringBundle = stringRClass;
    }
}
