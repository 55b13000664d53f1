/*
 * Exercises ZipExpander with Robolectric's files, cache and database folders. The demo app's
 * assets are expanded according to their extension, and content packages are counted and expanded
 * separately. Arbitrary zip streams go into the files folder under a prefix or into a given
 * folder, and shared libraries are taken out of a jar. A small in-memory zip builder supplies the
 * test archives, and the traversal cases check that nothing is written outside the target folder.
 */
package com.welvatro.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ZipExpanderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A zip of name, content pairs; a name ending in "/" is a folder. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments come in name, content pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return IOUtils.readStreamToString(in);
        }
    }

    @Test
    public void expandAssetsByTheirExtension() throws Exception {
        ZipExpander.expandAssets(app);
        File files = app.getFilesDir();
        assertEquals("from sample.zip", read(new File(files, "zipped.txt")));
        assertEquals("<p>data</p>", read(new File(files, "_data__page.html")));
        assertTrue(read(new File(files, "build_config.json")).contains("immersiveMode"));
        assertTrue(app.getDatabasePath("seed.db").exists());
        // expandAssets leaves the content packages alone; they are left for expandPackages.
        assertFalse(new File(files, "_alpha__index.html").exists());
    }

    @Test
    public void contentPackagesAreCountedAndExpandedWithTheirNames() throws Exception {
        // The demo assets hold two content packages, alpha and beta, each written under its own
        // name as prefix.
        assertEquals(2, ZipExpander.countPackages(app));
        ZipExpander.expandPackages(app);
        assertEquals("alpha", read(new File(app.getFilesDir(), "_alpha__index.html")));
        assertEquals("beta", read(new File(app.getFilesDir(), "_beta__index.html")));
    }

    @Test
    public void expandZipIntoFilesAndIntoAFolderRefusingEntriesOutsideIt() throws Exception {
        // With prefix pre, entry a.txt becomes _pre__a.txt directly in the files folder.
        ZipExpander.expandZip(app, new ByteArrayInputStream(zip("a.txt", "A")), "pre");
        assertEquals("A", read(new File(app.getFilesDir(), "_pre__a.txt")));

        File root = new File(app.getCacheDir(), "root");
        // The folder entry web/ comes first, and index.html is then written inside it under root.
        ZipExpander.expandZip(new ByteArrayInputStream(zip("web/", "", "web/index.html", "hi")), root);
        assertEquals("hi", read(new File(root, "web/index.html")));

        // The second entry climbs out of root, so expansion must fail and no file may appear one
        // level up.
        byte[] evil = zip("ok.txt", "ok", "../evil.txt", "evil");
        assertThrows(IOException.class, () -> ZipExpander.expandZip(new ByteArrayInputStream(evil), root));
        assertFalse(new File(app.getCacheDir(), "evil.txt").exists());
    }

    @Test
    public void expandLibsTakesTheSharedLibrariesIntoLibDir() throws Exception {
        try (FileOutputStream out = app.openFileOutput("lib.jar", 0)) {
            // The jar mixes a shared library, a non-library entry and a lib entry that climbs out
            // of the target.
            out.write(zip("lib/armeabi-v7a/libfoo.so", "foo", "classes.dex", "dex",
                    "lib/../../../escape.so", "x"));
        }
        ZipExpander.expandLibs(app, "lib.jar", "native/");
        // The ABI folder is dropped, so lib/armeabi-v7a/libfoo.so lands as native/lib/libfoo.so
        // under the files folder.
        assertEquals("foo", read(new File(app.getFilesDir(), "native/lib/libfoo.so")));
        // Entries outside lib/ are not extracted.
        assertFalse(new File(app.getFilesDir(), "native/classes.dex").exists());
        // Unlike expandZip, expandLibs must not throw on the climbing entry; the test only checks
        // that nothing was written above the files folder.
        assertFalse(new File(app.getFilesDir().getParentFile(), "escape.so").exists());
    }
}
