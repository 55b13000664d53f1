/*
 * Version-aware wrappers for clipboard writes and HTML parsing, plus a check of whether a package
 * came with the system image. isAndroidGo combines that check over four Google packages into a
 * single answer.
 */
package com.welvatro.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class OSUtils {

  public static void setClipboardText(Context context, String str) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    // ClipData exists only from Honeycomb, so older releases use setText. The cast works on both
    // because android.content.ClipboardManager extends the older android.text one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        clipboard.setText(str);
    } else {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", str));
    }
  }
  
  public static Spanned fromHtml(String html) {
      // The LEGACY flag on N and later keeps the parsing of the one-argument form used on older
      // releases.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
      } else {
          return Html.fromHtml(html);
      }
  }

  public static boolean isPreInstalledApp(Context context, String framework) {
    boolean isPreInstalledApp = false;
    try {
      // An uninstalled package throws NameNotFoundException, which is caught and leaves the result
      // false.
      PackageInfo pi = context.getPackageManager().getPackageInfo(framework, PackageManager.GET_ACTIVITIES);
      if (pi != null) {
        // Either flag counts, so a system app updated by the user still counts as preinstalled,
        // and a user-installed app has neither flag.
        final int uidMatchMask = android.content.pm.ApplicationInfo.FLAG_SYSTEM | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        isPreInstalledApp = (pi.applicationInfo.flags & uidMatchMask) != 0;
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return isPreInstalledApp;
  }

  public static boolean isAndroidGo(Context context) {
    String framework = "com.google.android.gm.lite";
    boolean gmailLiteIsPreInstalled = isPreInstalledApp(context, framework);
    framework = "com.google.android.apps.youtube.mango";
    boolean youtubeGoIsPreInstalled = isPreInstalledApp(context, framework);
    framework = "com.google.android.apps.searchlite";
    boolean googleGoIsPreInstalled = isPreInstalledApp(context, framework);
    framework = "com.google.android.apps.assistant";
    boolean assistantGoIsPreInstalled = isPreInstalledApp(context, framework);
    Log.d("OSUtils", "isAndroidGo(): isGmailGoPreInstalled: " +
        gmailLiteIsPreInstalled + " isYoutubeGoPreInstalled: " +
        youtubeGoIsPreInstalled + " isGoogleGoPreInstalled: " +
        googleGoIsPreInstalled + " isAssistantGoPreInstalled: " +
        assistantGoIsPreInstalled);
    // All four checks have already run. The result is true if Assistant Go or Google Go is
    // preinstalled, or if Gmail Go and YouTube Go both are. Example: only Gmail Go preinstalled
    // gives false.
    return assistantGoIsPreInstalled | googleGoIsPreInstalled | (gmailLiteIsPreInstalled
      & youtubeGoIsPreInstalled);
  }
}
