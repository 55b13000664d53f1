/*
 * Pins resolveAssetFilename: the host between single underscores, then a double underscore and the
 * file; null prints as (null), and a host#file#rest name takes its host from the name and drops
 * the tail.
 */
package com.welvatro.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class AssetHelperTest {
    @Test
    public void namesAreMungedWithTheirHostAndAHostInTheNameWins() {
        assertEquals("_DEFAULT__lib.jar", AssetHelper.resolveAssetFilename("DEFAULT", "lib.jar"));
        assertEquals("_(null)__lib.jar", AssetHelper.resolveAssetFilename(null, "lib.jar"));
        assertEquals("_cdn__page.html", AssetHelper.resolveAssetFilename("DEFAULT", "cdn#page.html#x"));
    }
}
