/*
 * Checks that ClassLoader.getDynamicClass, given the app context and a null second argument,
 * returns the class for a name on the classpath and null, not an exception, for an unknown one.
 * Inside this package the name ClassLoader refers to this utility, not java.lang.ClassLoader.
 */
package com.welvatro.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ClassLoaderTest {
    @Test
    public void loadsTheNamedClassAndNullForAnUnknownName() {
        assertEquals("com.welvatro.demo.lib.Config",
                ClassLoader.getDynamicClass(RuntimeEnvironment.getApplication(), null, "com.welvatro.demo.lib.Config").getName());
        assertNull(ClassLoader.getDynamicClass(RuntimeEnvironment.getApplication(), null, "com.welvatro.demo.lib.Missing"));
    }
}
