/*
 * Tests TimeSync's clock offset. Each exchange bounds how far the server runs ahead, bounds are
 * intersected across exchanges, and the midpoint shifts the returned time unless the
 * force_device_time preference is set.
 */
package com.welvatro.util;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    @Before
    public void freshProcess() throws Exception {
        // The bounds and error are static, so they are zeroed by reflection to keep an earlier
        // test's exchanges from narrowing this one.
        for (String name : new String[]{"_error", "_dtmin", "_dtmax"}) {
            Field field = TimeSync.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0);
        }
        TimeSync.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void errorIsTheMiddleOfTheWindowNarrowedOverExchanges() {
        // Bounds are the second argument minus the third and minus the first: 5000 - 1200 = 3800
        // and 5000 - 1000 = 4000, then 5900 - 2300 = 3600 and 5900 - 2000 = 3900.
        TimeSync.adjustError(1_000, 5_000, 1_200);   // offset within [3800, 4000]
        assertEquals(3_900, TimeSync.error());
        TimeSync.adjustError(2_000, 5_900, 2_300);   // [3600, 3900], narrowed to [3800, 3900]
        assertEquals(3_850, TimeSync.error());
        // The device clock is read after TimeSync's, so elapsed milliseconds can pull the
        // difference below 3850.
        long ahead = TimeSync.currentTimeMillis() - System.currentTimeMillis();
        assertTrue(ahead >= 3_800 && ahead <= 3_850);
        assertEquals((System.currentTimeMillis() + 3_850) / 1000, TimeSync.currentTimeSeconds(), 1);

        RuntimeEnvironment.getApplication().getSharedPreferences("vars", Context.MODE_PRIVATE)
                .edit().putBoolean("force_device_time", true).commit();
        assertTrue(Math.abs(TimeSync.currentTimeMillis() - System.currentTimeMillis()) < 50);
        assertEquals(System.currentTimeMillis() / 1000, TimeSync.currentTimeSeconds(), 1);
    }
}
