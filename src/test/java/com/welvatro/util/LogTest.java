/*
 * Checks the Log wrapper as seen through ShadowLog: entries are tagged cm_ plus the caller's
 * source file name, messages are prefixed with (File.java:line), an exception adds ": " and its
 * message, and SMLogger's level drops lower entries. SMLogger's format path turns booleans into 1
 * and 0 for %d, while a plain Log call passes the message through unformatted. The @After resets
 * the level to 2 so a raised level does not carry into the next test.
 */
package com.welvatro.util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @After
    public void defaultLevel() {
        SMLogger.setLogLevel(2);
    }

    private static ShadowLog.LogItem last() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        return logs.get(logs.size() - 1);
    }

    @Test
    public void logsAreTaggedWithTheCallersClassFileAndLine() {
        // The line number is taken on the same source line as the call, so it must equal the line
        // the wrapper reports.
        Log.i("Any", "hello"); int line = new Throwable().getStackTrace()[0].getLineNumber();
        assertEquals("cm_LogTest", last().tag);
        assertEquals("(LogTest.java:" + line + ")hello", last().msg);
        assertEquals(android.util.Log.INFO, last().type);

        // Logging from an anonymous inner class still gives the tag cm_LogTest, so the tag comes
        // from the source file, not the inner class name.
        new Runnable() {
            public void run() {
                Log.e("Any", "failed", new IllegalStateException("bad state"));
            }
        }.run();
        assertEquals("cm_LogTest", last().tag);
        assertTrue(last().msg, last().msg.endsWith(")failed: bad state"));
        assertEquals(android.util.Log.ERROR, last().type);
    }

    @Test
    public void levelFilterAndBooleansAsOneAndZero() {
        SMLogger.setLogLevel(android.util.Log.WARN);
        int before = ShadowLog.getLogs().size();
        // A call below the WARN level returns 0 and adds nothing to the log.
        assertEquals(0, Log.i("Any", "dropped"));
        assertEquals(before, ShadowLog.getLogs().size());
        Log.w("Any", "kept");
        assertTrue(last().msg.endsWith("kept"));

        // Booleans are written as 1 and 0 for %d, and %% still yields a single percent sign.
        SMLogger.w("Any", "on=%d off=%d n=%d 100%%", true, false, 5);
        assertTrue(last().msg, last().msg.endsWith("on=1 off=0 n=5 100%"));
        // A lone trailing % would throw in String.format, so this call must log the message as is.
        Log.w("Any", "literal 100%");
        assertTrue(last().msg.endsWith("literal 100%"));
    }
}
