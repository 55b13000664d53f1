/*
 * Checks that ApkConfig.init yields a lowercase hex unique id of 1 to 32 characters that stays the
 * same across a second init, and that get reads build config values, returns the given default
 * only for a missing key, and throws for a missing key without one.
 */
package com.welvatro.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ApkConfigTest {
    @Test
    public void uniqueIdIsKeptAndBuildConfigIsRead() throws Exception {
        ApkConfig.init(RuntimeEnvironment.getApplication());
        String id = ApkConfig.getUniqueId();
        assertTrue(id.matches("[0-9a-f]{1,32}"));
        ApkConfig.init(RuntimeEnvironment.getApplication());
        assertEquals(id, ApkConfig.getUniqueId());

        assertEquals(true, ApkConfig.get(ApkConfig.IMMERSIVE_MODE));
        // The default 5 is not used because the key exists with value 0.
        assertEquals(0, ApkConfig.get(ApkConfig.DEMO_RESTART_PERIOD, 5));
        assertEquals("none", ApkConfig.get("noSuchKey", "none"));
        assertThrows(Exception.class, () -> ApkConfig.get("noSuchKey"));
    }
}
