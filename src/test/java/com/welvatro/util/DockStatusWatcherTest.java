/*
 * Builds a DockStatusWatcher on the application and checks how it reacts to the standard dock
 * broadcast and to a MOT_DOCK_EVENT broadcast: a toast naming the event and state for each, and
 * mirror service start requests carrying "enter" or "exit" for some vendor states. Every broadcast
 * is followed by idling the main looper so the receiver runs before assertions; delayed work is
 * reached by advancing looper time with idleFor. After unregister, neither broadcast has any
 * effect.
 */
package com.welvatro.util;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DockStatusWatcherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the vendor dock broadcast with the given state and runs the receiver on the main
     * looper.
     */
    private void motorolaDock(int state) {
        app.sendBroadcast(new Intent("com.motorola.internal.intent.action.MOT_DOCK_EVENT")
                .putExtra("com.motorola.internal.intent.extra.DOCK_STATE", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dockEventsToastAndMotorolaStatesDriveMirrorMode() {
        DockStatusWatcher watcher = new DockStatusWatcher(app);
        ShadowApplication shadowApp = shadowOf(app);

        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        shadowOf(Looper.getMainLooper()).idle();
        // EXTRA_DOCK_STATE_DESK has the value 1, which the toast prints as the state.
        assertEquals("INTENT: DOCK_EVENT, state = 1", ShadowToast.getTextOfLatestToast());

        motorolaDock(3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("INTENT: MOT_DOCK_EVENT, state = 3"));
        // State 3 starts nothing at once; the enter request only appears once 5 seconds of looper
        // time have passed.
        assertNull(shadowApp.getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent enter = shadowApp.getNextStartedService();
        assertEquals("android.mot.PortalService.action.ServiceMirror", enter.getAction());
        assertEquals("com.android.portal.PortalService", enter.getComponent().getClassName());
        assertEquals("enter", enter.getStringExtra("state"));

        motorolaDock(4);
        motorolaDock(0);
        // After states 4 and 0 the next started service is the exit request, so state 4 started
        // none right away.
        assertEquals("exit", shadowApp.getNextStartedService().getStringExtra("state"));
        motorolaDock(0);
        motorolaDock(-1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A repeated 0 and then -1 start no further service, even after 20 seconds of looper time.
        assertNull(shadowApp.getNextStartedService());

        watcher.unregister();
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT));
        motorolaDock(3);
        // The toast count is unchanged after unregister, so neither receiver is still registered.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
