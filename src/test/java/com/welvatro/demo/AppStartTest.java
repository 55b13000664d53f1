/*
 * Launches MainActivity under Robolectric and checks what its setup leaves behind: the package id,
 * the unique id and immersiveMode in the config, TimeSync following the device clock,
 * visionService started, the login opened and the launcher finishing.
 */
package com.welvatro.demo;

import android.app.Application;
import android.content.Context;

import com.welvatro.demo.settings.SettingsLoginActivity;
import com.welvatro.util.ApkConfig;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherSetsUpTheAppStartsVisionAndOpensTheLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first, so the equality below proves that the launch itself set it.
        SystemConfig.packageId = null;
        TimeSync.adjustError(0, 3_600_000, 0);
        // commit finishes the write before the activity starts. This flag is what keeps TimeSync
        // within a minute of the device clock despite the adjustError call above.
        app.getSharedPreferences("vars", Context.MODE_PRIVATE).edit().putBoolean("force_device_time", true).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("com.welvatro.demo", SystemConfig.packageId);
        assertEquals(app.getSharedPreferences("ApkConfig", Context.MODE_PRIVATE).getString("uniqueId", null),
                ApkConfig.getUniqueId());
        assertEquals(true, ApkConfig.get("immersiveMode", null));
        // TimeSync reads this app's "vars": the device's time is forced
        assertTrue(Math.abs(TimeSync.currentTimeMillis() - System.currentTimeMillis()) < 60_000);
        assertEquals(visionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SettingsLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
