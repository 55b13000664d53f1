/*
 * Tests OSUtils against Robolectric's clipboard and package manager: setClipboardText puts plain
 * text in the primary clip, fromHtml turns markup into styled text, isPreInstalledApp reads an
 * installed package's system flags, and isAndroidGo decides from which listed packages are
 * preinstalled. The install helper registers a fake package with the given ApplicationInfo flags.
 */
package com.welvatro.util;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OSUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void clipboardAndHtml() {
        OSUtils.setClipboardText(app, "copied");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Spanned html = OSUtils.fromHtml("<b>bold</b> text");
        assertEquals("bold text", html.toString());
        // Only the bold word, characters 0 to 4, carries a StyleSpan.
        assertEquals(1, html.getSpans(0, 4, StyleSpan.class).length);
    }

    @Test
    public void androidGoNeedsAssistantOrSearchGoOrBothGmailAndYoutubeGoPreinstalled() {
        install("com.google.android.apps.assistant", 0);
        install("com.google.android.gm.lite", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        // Flags 0 counts as not preinstalled, while FLAG_UPDATED_SYSTEM_APP alone counts as
        // preinstalled.
        assertFalse(OSUtils.isPreInstalledApp(app, "com.google.android.apps.assistant"));
        assertTrue(OSUtils.isPreInstalledApp(app, "com.google.android.gm.lite"));
        // The first package is installed but not preinstalled, and the second alone is not enough;
        // once the third is added with FLAG_SYSTEM, isAndroidGo turns true.
        assertFalse(OSUtils.isAndroidGo(app));

        install("com.google.android.apps.youtube.mango", ApplicationInfo.FLAG_SYSTEM);
        assertTrue(OSUtils.isAndroidGo(app));
    }
}
