/*
 * Static logging front end over android.util.Log. Each public e/w/d/v/i call is filtered against a
 * shared minimum level. intLog then walks the current thread's stack to a fixed frame, uses that
 * frame's simple class name for a "cm_" tag and its file and line for a "(File.java:42)" prefix,
 * and formats the message with String.format. Assert reads a fixed frame to report where a false
 * assertion was raised. The level and the prefix are static and shared by every caller.
 */
package com.welvatro.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMLogger {

    /**
     * Stack index of the code that called Assert when a VM frame comes first: VMStack,
     * Thread.getStackTrace, getFileName or getLineNumber, Assert, then the caller at index 4.
     */
    private static final int AssertCallLevel = 4;
    /**
     * Stack index that intLog reads for a depth-0 call, before it subtracts the caller's depth and
     * NO_VM_STACK_FRAME.
     */
    private static final int TraceCallLevel = 6;
    /**
     * Initial minimum severity. 2 equals android.util.Log.VERBOSE, the lowest severity the public
     * methods pass, so by default no e/w/d/v/i call is filtered out.
     */
    private static final int kDefaultLevel = 2;

    /**
     * Global text put before every log line as "prefix:". An empty value means no prefix.
     */
    private static String mPrefix = "";

    private static int m_nLogLevel = kDefaultLevel;

    /** ART puts dalvik.system.VMStack's frame before Thread.getStackTrace; a plain JVM does not. */
    private static final int NO_VM_STACK_FRAME =
            Thread.currentThread().getStackTrace()[0].getClassName().equals("java.lang.Thread") ? 1 : 0;

    /**
     * Matches one or more trailing "$<digits>" groups, as in "a.b.Foo$1$2", so code in anonymous
     * classes is tagged with its enclosing class.
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    public static int getLogLevel() {
        return m_nLogLevel;
    }

    /**
     * Takes any int without a range check and always returns true. intLog drops messages whose
     * severity is below this value, so level 4 (INFO) drops d and v calls.
     */
    public static boolean setLogLevel(int newLogLevel) {
        m_nLogLevel = newLogLevel;
        return true;
    }

    public static void setLogPrefix(String  prefix) {
        mPrefix = prefix;
    }

    /**
     * Returns 0 instead of throwing when the stack has no frame at the requested index.
     */
    private static int getLineNumber(int level) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length - 1 < level) return 0;
        return elements[level].getLineNumber();
    }

    /**
     * Returns "" when the stack is too short, and intLog then leaves out the "(file:line)" part.
     */
    private static String getFileName(int level) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length - 1 < level) return "";
        return elements[level].getFileName();
    }

    /**
     * Strips anonymous-class suffixes and then the package, so "com.x.Foo$1" gives "Foo" while a
     * named nested class stays "Outer$Inner".
     */
    private static String extractClassName(int level) {
        String fullName = Thread.currentThread().getStackTrace()[level].getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(fullName);
        if (m.find()) fullName = m.replaceAll("");
        fullName = fullName.substring(fullName.lastIndexOf('.') + 1);
        return fullName;
    }

    private SMLogger() {
    }

    /**
     * Only logs, under the tag "Assert", with the calling file and line; it never throws, so
     * execution goes on after a failed assertion.
     */
    public static void Assert(boolean assertion) {
        if (!assertion)
            android.util.Log.e("Assert", "Assertion: " + getFileName(AssertCallLevel) + " at Line# " +  getLineNumber(AssertCallLevel));
    }

    public static void Assert(boolean assertion, String msg) {
        if (!assertion)
            android.util.Log.e("Assert", "Assertion: " + getFileName(AssertCallLevel) + " at Line# " +  getLineNumber(AssertCallLevel) + ": " + msg);
    }

    /**
     * Appends the throwable's message, then calls the varargs overload with no arguments at level
     * - 1, which offsets this extra stack frame. With no arguments the text skips String.format,
     * so a '%' in it is logged as is.
     */
    private static int intLog(int level, int severity, String msg, Throwable tr) {
        return intLog(level - 1, severity, msg + (tr != null ? ": " + tr.getMessage(): ""));
    }

    private static int intLog(int level, int severity, String msg, Object... args) {

        // Filtering comes before any stack walk, so a dropped message costs no stack trace.
        if (severity < getLogLevel()) {
            return 0;
        }

        String logPrefix = TextUtils.isEmpty(mPrefix) ? "" : mPrefix + ":";

        // Converts the caller's depth into a stack index: a public e/w/d/v/i call passes 0 and
        // reads frame 6 (5 where no VM frame stands before Thread.getStackTrace), and the
        // Throwable overload passes -1 so that its extra frame is skipped and the same caller is
        // found.
        level = TraceCallLevel - level - NO_VM_STACK_FRAME;
        // Each of these three calls takes its own stack trace. They run at the same depth, so one
        // index reaches the same caller frame in all three.
        String fileName = getFileName(level);
        String tag = "cm_" + extractClassName(level);
        int lineNumber = getLineNumber(level);
        // The file name is empty or null when the frame carries none; otherwise the prefix becomes
        // e.g. "app:(Main.java:42)".
        if (!TextUtils.isEmpty(fileName)) logPrefix += "(" + fileName +":" + lineNumber + ")";
            try {
                String str;
                if (args.length == 0) {
                    str = logPrefix + msg;
                } else {
                    // Scans for a Boolean argument so that the argument array is copied only when
                    // one is present.
                    boolean hasAux = false;
                    for (Object arg : args) {
                        if (arg instanceof Boolean) {
                            hasAux = true;
                            break;
                        }
                    }
                    if (hasAux) {
                        // Booleans are formatted as 1/0
                        Object[] args2 = new Object[args.length];
                        for (int i = 0; i < args.length; i++) {
                            if (args[i] instanceof Boolean) {
                                args2[i] = (Boolean) args[i] ? 1 : 0;
                            } else {
                                args2[i] = args[i];
                            }
                        }
                        // With true turned into 1, a "%d" specifier formats the value instead of
                        // throwing IllegalFormatConversionException.
                        str = logPrefix + String.format(msg, args2);
                    } else {
                        str = logPrefix + String.format(msg, args);
                    }
                }
                switch (severity) {
                    case android.util.Log.VERBOSE:
                        return android.util.Log.v(tag, str);
                    case android.util.Log.DEBUG:
                        return android.util.Log.d(tag, str);
                    case android.util.Log.INFO:
                        return android.util.Log.i(tag, str);
                    case android.util.Log.WARN:
                        return android.util.Log.w(tag, str);
                    case android.util.Log.ERROR:
                        return android.util.Log.e(tag, str);
                    // The return value is android.util.Log's byte count. Severities outside
                    // VERBOSE..ERROR, such as ASSERT, are written at INFO.
                    default:
                        return android.util.Log.i(tag, str);
                }
            } catch (Exception e) {
                // Format errors such as a specifier with no matching argument end here: the
                // message is dropped and 0 is returned.
                e.printStackTrace();
                return 0;
            }
    }

    /**
     * The tag argument is not passed on; intLog builds the tag from the calling class.
     */
    public static int e(String tag, String msg, Throwable tr) {
        return intLog(0, android.util.Log.ERROR, msg, tr);
    }

    public static int e(String tag, String msg, Object... args) {
        return intLog(0, android.util.Log.ERROR, msg, args);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return intLog(0, android.util.Log.ERROR, msg, tr);
    }

    public static int w(String tag, String msg, Object... args) {
        return intLog(0, android.util.Log.WARN, msg, args);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return intLog(0, android.util.Log.ERROR, msg, tr);
    }

    public static int d(String tag, String msg, Object... args) {
        return intLog(0, android.util.Log.DEBUG, msg, args);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return intLog(0, android.util.Log.ERROR, msg, tr);
    }

    public static int v(String tag, String msg, Object... args) {
        return intLog(0, android.util.Log.VERBOSE, msg, args);
    }
    public static int i(String tag, String msg, Throwable tr) {
        return intLog(0, android.util.Log.ERROR, msg, tr);
    }

    public static int i(String tag, String msg, Object... args) {
        return intLog(0, android.util.Log.INFO, msg, args);
    }
}
