/*
 * Drives SystemConfig against Robolectric's settings, audio and package services. The device id is
 * taken once into a static field and can be saved to and read back from a folder. The demo flag is
 * resolved from a named value, an unnamed one and the system setting, in that order of strength.
 * Volume is set as a level scaled to the stream's maximum, and brightness and screen timeout are
 * written for foreground and background use.
 */
package com.welvatro.util;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initTakesTheDeviceIdOnceAndTheFileKeepsIt() {
        // deviceId is static, so it is cleared first to let this init read ANDROID_ID as if
        // nothing had been taken yet.
        SystemConfig.deviceId = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        SystemConfig.init(app);
        assertEquals("device-1", SystemConfig.deviceId);
        assertEquals("com.welvatro.demo", SystemConfig.packageId);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        // Once deviceId is set, a changed ANDROID_ID is ignored.
        SystemConfig.init(app);
        assertEquals("device-1", SystemConfig.deviceId);

        File dir = app.getFilesDir();
        // Before any save the folder holds no id, so the read gives null rather than throwing.
        assertNull(SystemConfig.readDeviceIdFromFilesystem(dir));
        SystemConfig.saveDeviceIdToFileSystem(dir);
        assertEquals("device-1", SystemConfig.readDeviceIdFromFilesystem(dir));
    }

    @Test
    public void demoModeNamedThenAutoStartThenSystemSetting() {
        assertTrue(SystemConfig.isDemoMode(app, "kiosk"));
        SystemConfig.setIsDemoMode(app, "kiosk", false);
        assertFalse(SystemConfig.isDemoMode(app, "kiosk"));
        // A true flag stored without a name outweighs the false stored under kiosk, and a
        // demo_mode of 0 in system settings then outweighs both.
        SystemConfig.setIsDemoMode(app, null, true);
        assertTrue(SystemConfig.isDemoMode(app, "kiosk"));
        Settings.System.putInt(app.getContentResolver(), "demo_mode", 0);
        assertFalse(SystemConfig.isDemoMode(app, "kiosk"));
    }

    @Test
    public void volumeIsALevelOutOfFifteenScaledToTheStream() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(30);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Levels are out of 15, so with a stream maximum of 30, level 10 gives 10 * 30 / 15 = 20
        // and level 1 gives 2, whatever the volume was before.
        SystemConfig.setVolume(app, 10);
        assertEquals(20, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SystemConfig.setVolume(app, 1);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void foregroundAndBackgroundScreenSettings() throws Exception {
        // With the argument 100 the maximum comes out as 255 here, the same brightness
        // setForeground then writes in manual mode.
        assertEquals(255, SystemConfig.getMaxBrightness(app, 100));
        SystemConfig.setForeground(app);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("0", Settings.System.getString(app.getContentResolver(), "dim_screen"));

        // A timeout of 0 is replaced by 45 seconds, while 10 seconds is written as given.
        SystemConfig.setBackground(app, 0);
        assertEquals(45_000, Settings.System.getLong(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        SystemConfig.setBackground(app, 10_000);
        assertEquals(10_000, Settings.System.getLong(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void versionsAndNames() {
        assertEquals("1.0", SystemConfig.getAppVersionName(app));
        assertEquals(1, SystemConfig.getAppVersionCode(app));
        assertEquals("Welvatro Demo", SystemConfig.getApplicationName(app));
        assertEquals("1.0.0", SystemConfig.getLibVersion(app));
    }
}
