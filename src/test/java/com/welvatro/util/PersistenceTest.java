/*
 * Checks Persistence's per-URL ETag store: unknown URLs give null for both ETag and mtime, a later
 * putETag for the same URL replaces its ETag and mtime without touching another URL, and onUpgrade
 * clears the entries while the store keeps accepting new ones. init is called first, before any
 * lookup.
 */
package com.welvatro.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    @Test
    public void etagsAreStoredReplacedAndResetOnUpgrade() {
        Persistence.init(RuntimeEnvironment.getApplication());
        String url = "https://cdn.example/content.zip";
        assertNull(Persistence.getETag(url));
        assertNull(Persistence.getMtime(url));

        Persistence.putETag(url, "content.zip", 1000L, "\"v1\"");
        Persistence.putETag("https://cdn.example/other.zip", "other.zip", 5L, "\"o\"");
        // Same URL again: the later ETag "v2" and mtime 2000 replace the first pair.
        Persistence.putETag(url, "content.zip", 2000L, "\"v2\"");
        assertEquals("\"v2\"", Persistence.getETag(url));
        assertEquals(Long.valueOf(2000L), Persistence.getMtime(url));
        assertEquals("\"o\"", Persistence.getETag("https://cdn.example/other.zip"));

        // After onUpgrade the stored ETag is gone, and a fresh put is read back as usual.
        Persistence.onUpgrade(RuntimeEnvironment.getApplication());
        assertNull(Persistence.getETag(url));
        Persistence.putETag(url, "content.zip", 3000L, "\"v3\"");
        assertEquals("\"v3\"", Persistence.getETag(url));
    }
}
