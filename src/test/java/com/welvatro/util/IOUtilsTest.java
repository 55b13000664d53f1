/*
 * Exercises IOUtils: reading a stream as text, serializing an object to bytes that
 * ObjectInputStream reads back equal, writing a file that a shorter second write fully replaces,
 * writing to the app's private files by name, and closing a Closeable whose close throws without
 * the exception escaping.
 */
package com.welvatro.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {
    @Test
    public void streamsSerializationAndFiles() throws Exception {
        // Non-ASCII characters encoded as UTF-8 must come back unchanged, which pins the decoding
        // charset.
        assertEquals("grüße", IOUtils.readStreamToString(new ByteArrayInputStream("grüße".getBytes(StandardCharsets.UTF_8))));

        List<String> list = new ArrayList<>(List.of("a", "b"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(IOUtils.serializeToByteArray((java.io.Serializable) list)))) {
            assertEquals(list, in.readObject());
        }

        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "out.txt");
        IOUtils.writeToFile(file, "a longer first text");
        // The second text is shorter, so leftover bytes from the first would fail the read unless
        // the write truncates.
        IOUtils.writeToFile(file, "ünï");
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals("ünï", IOUtils.readStreamToString(in));
        }
        IOUtils.writeToFile(app, "private.txt", "kept");
        try (FileInputStream in = app.openFileInput("private.txt")) {
            assertEquals("kept", IOUtils.readStreamToString(in));
        }

        // If closeSilently let the IOException escape, this test would fail with it.
        IOUtils.closeSilently((Closeable) () -> {
            throw new IOException("ignored");
        });
    }
}
