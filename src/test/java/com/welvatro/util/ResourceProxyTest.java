/*
 * Checks ResourceProxy's lookups by field name against the demo app's resources under Robolectric.
 * A known string name gives its generated id and its text, and an unknown one gives the caller's
 * default from getStringRes. A boolean name resolves against the platform R class passed to init.
 */
package com.welvatro.util;

import android.content.res.Resources;

import com.welvatro.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResourceProxyTest {
    @Test
    public void resourceIdsAndStringsByNameWithDefaultWhenMissing() throws Exception {
        ResourceProxy.init(android.R.bool.class, R.string.class);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(R.string.incorrect_pwd, ResourceProxy.getStringResID("incorrect_pwd"));
        assertEquals("Incorrect password", ResourceProxy.getStringRes(res, "incorrect_pwd", "default"));
        assertEquals("default", ResourceProxy.getStringRes(res, "no_such_string", "default"));
        // The bare id lookup has no default, so the reflection failure for an unknown name reaches
        // the caller.
        assertThrows(NoSuchFieldException.class, () -> ResourceProxy.getStringResID("no_such_string"));
        assertEquals(android.R.bool.config_perDisplayFocusEnabled, ResourceProxy.getBooleanResID("config_perDisplayFocusEnabled"));
    }
}
