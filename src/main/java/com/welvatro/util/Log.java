/*
 * Thin wrapper that prefixes each tag with cm_ and forwards the call, at the same level and with
 * the same arguments, to SMLogger while enabled is true. Otherwise it returns 0 without logging.
 * For example, Log.i("ApkConfig", msg) logs under the tag cm_ApkConfig.
 */
package com.welvatro.util;

public class Log {
    private static final String BASE = "cm_";

    private static String base(String tag) {
        return BASE + tag;
    }
    
    /**
     * Private with no setter, so it stays true and every call is forwarded. The int each method
     * returns is whatever SMLogger returns.
     */
    private static boolean enabled = true;
    public static final boolean C = true;

    public static int d(String tag, String msg) {
        return enabled?SMLogger.d(base(tag), msg):0;
    }
    public static int d(String tag, String msg, Throwable t) {
        return enabled?SMLogger.d(base(tag), msg, t):0;
    }
    
    
    public static int e(String tag, String msg) {
        return enabled?SMLogger.e(base(tag), msg):0;
    }
    public static int e(String tag, String msg, Throwable t) {
        return enabled?SMLogger.e(base(tag), msg, t):0;
    }
    
    public static int i(String tag, String msg) {
        return enabled?SMLogger.i(base(tag), msg):0;
    }
    public static int i(String tag, String msg, Throwable t) {
        return enabled?SMLogger.i(base(tag), msg, t):0;
    }
    
    public static int w(String tag, String msg) {
        return enabled?SMLogger.w(base(tag), msg):0;
    }
    public static int w(String tag, String msg, Throwable t) {
        return enabled?SMLogger.w(base(tag), msg, t):0;
    }
    
    public static int v(String tag, String msg) {
        return enabled?SMLogger.v(base(tag), msg):0;
    }
    public static int v(String tag, String msg, Throwable t) {
        return enabled?SMLogger.v(base(tag), msg, t):0;
    }
}
