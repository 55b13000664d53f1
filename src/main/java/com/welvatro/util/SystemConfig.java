/*
 * Holds process-wide app and device facts in static fields and wraps the Android settings calls
 * the app uses. init fills the package name and version fields and, only while deviceId is empty,
 * derives a device id from the telephony id, the secure ANDROID_ID setting or a SHA-512 fold of
 * MAC-based text. readDeviceIdFromFilesystem and saveDeviceIdToFileSystem move that value to and
 * from a one-line file. The other helpers stand alone: they read or write the demo-mode flag in
 * the "config" preferences, step the music volume, and write screen, brightness and Wi-Fi sleep
 * settings, several of them catching and logging their own failures.
 */
package com.welvatro.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemConfig {
  private static final String LOG_ID = "SystemConfig";
  public static String deviceId;
  /**
   * Set once, when the class is initialized, which is at the first use of SystemConfig in the
   * process.
   */
  public static final long bootTime = System.currentTimeMillis();
  /**
   * Reset to null by every init call; nothing else in this class assigns it.
   */
  public static String dockMode = null;
  public static String packageId;
  public static String packageVersionName;
  public static int packageVersionCode;

  /**
   * File name, inside the directory the caller passes, shared by the read and save methods.
   */
  private static final String DEVICE_ID_FILE = "cm_device_id_new";

  /**
   * The package fields are read first, in their own try, so a failure there still lets the device
   * id be computed.
   */
  public static void init(Context ctx) {
    Log.i(LOG_ID, "SystemConfig.init()");
    dockMode = null;
    try {
      packageId = getAppPackageName(ctx);
      packageVersionName = getAppVersionName(ctx);
      packageVersionCode = getAppVersionCode(ctx);
    } catch (Exception ex) {
      Log.e(LOG_ID, "Caught exception: ", ex);
    }

    // An id already held in deviceId is kept, so calling init again leaves it unchanged.
    if (TextUtils.isEmpty(deviceId)) {
      // The permission result is only logged. getDeviceId is tried regardless, and any exception,
      // including one from a missing service, is caught below.
      int result = PermissionChecker.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE);
      Log.i(LOG_ID, "READ_PHONE_STATE available: " + result);

      TelephonyManager myTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
      try {
        deviceId = myTelephonyManager.getDeviceId();
        Log.i(LOG_ID, "Received telephonyManager device_id: " + deviceId);
      } catch (Exception e) {
        Log.i(LOG_ID, "Exception calling myTelephonyManager.getDeviceId");
      }
      if (TextUtils.isEmpty(deviceId)) {
        // From Android O on, the fallback is the value of the secure ANDROID_ID setting; older
        // releases hash MAC-based text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
          WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
          String mac = "";
          // A null connection info leaves mac empty, while a null MAC string is appended as the
          // text "null".
          try {
            mac += wifiMan.getConnectionInfo().getMacAddress();
          } catch (NullPointerException npe) {
            Log.w("cm_device_id", "Unable to retrieve mac address - NullPointerException " + npe.getMessage());
          }
          String hashString = "";
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            hashString = getStringToHash(mac);
          } else {
            hashString = mac + "android_id";
          }

          Log.i(LOG_ID, "Hashing for device_id: " + hashString);
          // Empty text, or text equal to the ANDROID_ID constant ignoring case, yields the id "0"
          // instead of a hash.
          if (hashString.length() > 0 && !hashString.equalsIgnoreCase(Settings.Secure.ANDROID_ID)) {
            deviceId = generateSha512Hash(hashString);
          } else {
            deviceId = "0";
          }
          Log.i(LOG_ID, "Generated ANDROID_ID+mac device_id: " + deviceId);
        }
      }
    }
    Log.i(LOG_ID, "Using device_id: " + deviceId);
  }

  /**
   * Returns the file's first line, null when the file is empty, or null after logging when the
   * file cannot be opened or read.
   */
  static public String readDeviceIdFromFilesystem(File appPath) {
    try {
      File deviceIdFile = new File(appPath, DEVICE_ID_FILE);
      BufferedReader br = new BufferedReader(new FileReader(deviceIdFile));
      String receivedDeviceId = br.readLine();
      br.close();
      Log.i(LOG_ID, "Read " + receivedDeviceId + " from file: " + deviceIdFile);
      return receivedDeviceId;
    } catch (IOException io) {
      Log.e(LOG_ID, "Failed to read deviceId from path: " + appPath, io);
      return null;
    }
  }

  /**
   * Writes deviceId with no line break, so readDeviceIdFromFilesystem's first line gives back the
   * same string when it contains none. Write failures are only logged.
   */
  static public void saveDeviceIdToFileSystem(File appPath) {
    try {
      File deviceIdFile = new File(appPath, DEVICE_ID_FILE);
      FileWriter fileWriter = new FileWriter(deviceIdFile);
      fileWriter.write(deviceId);
      fileWriter.close();
      Log.i(LOG_ID, "Saved " + deviceId + " to file: " + deviceIdFile);
    } catch (IOException io) {
      Log.e(LOG_ID, "Failed to save " + deviceId + " to path: " + appPath, io);
    }
  }

  /**
   * Joins the MAC, the ANDROID_ID constant and Build.SERIAL; init hashes the result with
   * generateSha512Hash.
   */
  public static final String getStringToHash(String mac) {
    return mac + Settings.Secure.ANDROID_ID + Build.SERIAL;
  }

  /**
   * Returns the decimal value of a 64-bit fold of the SHA-512 digest, or "" when the charset or
   * the algorithm is unavailable.
   */
  public static final String generateSha512Hash(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-512");
      // ISO-8859-1 encodes each char as one byte, so s.length() is the full byte count.
      digest.update(s.getBytes("iso-8859-1"), 0, s.length());
      byte[] sha512hash = digest.digest();
      long hashLong = 0;
      // Java masks a long shift count to its low six bits, so byte i moves by (i*8) mod 64 and
      // bytes 0, 8, 16 and so on share the lowest position. The result is the wrapping sum of the
      // digest's eight little-endian 64-bit words and may print as negative.
      for (int i = 0; i < sha512hash.length; i++)
        hashLong += (long) (sha512hash[i] & 0xFF) << (i * 8);
      return String.valueOf(hashLong);
    } catch (UnsupportedEncodingException ex) {
      Log.w("cm_device_id", "Unsuported Encoding Exception - deviceId still null - " + ex.getMessage());
    } catch (NoSuchAlgorithmException ex) {
      Log.w("cm_device_id", "No Such Algorithm Exception - deviceId still null - " + ex.getMessage());
    }
    return "";
  }

  /**
   * Precedence from lowest to highest is the default 1, the per-name key, the "auto_start" key and
   * the system setting "demo_mode", each used only if present. A name stored as 0 with neither of
   * the others set gives false; a stored auto_start of 1 turns that into true.
   */
  public static boolean isDemoMode(Context ctx, String name) {
    int autoStart = 1;
    try {
      SharedPreferences config = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
      autoStart = config.getInt(name, 1);
      autoStart = config.getInt("auto_start", autoStart);
    } catch (Exception e) { }
    return Settings.System.getInt(ctx.getContentResolver(), "demo_mode", autoStart) != 0;
  }

  public static void setIsDemoMode(Context ctx,String name, boolean mode) {
    try {
      SharedPreferences config = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = config.edit();
      // A null name writes the shared "auto_start" key, which isDemoMode reads over every per-name
      // key.
      if (name == null) {
        ed.putInt("auto_start", mode ? 1 : 0);
      } else {
        ed.putInt(name, mode ? 1 : 0);
      }
      // apply updates the in-memory preferences at once and writes to disk asynchronously.
      ed.apply();
    } catch (Exception e) {
      Log.e(LOG_ID, "Couldn't apply change to demo mode setting.");
    }
  }

  /**
   * desired is on a 0-15 scale mapped onto the stream's range. With a max of 30 the factor is 2.0,
   * so desired 10 becomes 20, and from a current 25 the first loop issues five lower steps. At
   * most one loop runs, and flags 0 show no volume UI.
   */
  public static final void setVolume(Context ctx, int desired) {
    final AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    final int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    final int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    final float adjustment = (float) maxVolume / 15.0f;
    desired = (int) (adjustment * desired);
    Log.i(LOG_ID, "currentVolume: " + currentVolume + ",  adjusting to: " + desired + ", maxVolume: " + maxVolume + ", adjusment: " + adjustment);
    for (int i = currentVolume; i > desired; i--) {
      audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
    }
    for (int i = currentVolume; i < desired; i++) {
      audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
    }
  }

  /**
   * The current timeout is read only so it can be logged.
   */
  public static final void setForeground(Context ctx) {
    try {
      long sot = Settings.System.getLong(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
      Log.i(LOG_ID, "SystemConfig.setForeground(): current SCREEN_OFF_TIMEOUT = " + sot);
    } catch (Exception e) {
    }
    try {
      // A SecurityException from any of these writes skips the writes after it and is ignored.
      Settings.System.putLong(ctx.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);

      Settings.System.putLong(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
      // If writing the computed maximum fails, 255 is tried. A SecurityException from that retry
      // reaches the outer catch.
      try {
        Settings.System.putLong(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, getMaxBrightness(ctx, 255));
      } catch (Exception ex) {
        Log.i(LOG_ID, "SystemConfig.setForeground(): Exception caught setting brightness.  Trying documented max of 255. " + ex.getMessage());
        Settings.System.putLong(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
      }

      Settings.System.putString(ctx.getContentResolver(), "dim_screen", "0");

    } catch (SecurityException sec) {
    }
  }

  /**
   * Reads PowerManager's declared fields by reflection and prefers the widest positive value:
   * twelve bits, then eleven, then ten, then BRIGHTNESS_ON. BRIGHTNESS_ON 255 with
   * BRIGHTNESS_TEN_BITS 1023 returns 1023. Absent, unreadable or non-positive fields fall through,
   * and defaultValue is returned when none is positive or there is no PowerManager.
   */
  public static int getMaxBrightness(Context context, int defaultValue) {

    int brightness_on = 0;
    int brightness_ten_bits = 0;
    int brightness_eleven_bits = 0;
    int brightness_twelve_bits = 0;
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (pm != null) {
      Field[] fields = pm.getClass().getDeclaredFields();

      for (Field field : fields) {
        if (field.getName().equals("BRIGHTNESS_ON")) {
          field.setAccessible(true);
          try {
            // A field of another type fails the cast, is logged and leaves 0.
            brightness_on = (int) field.get(pm);
            Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): BRIGHTNESS_ON = " + (brightness_on));
          } catch (Exception ex) {
            Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): Exception - " + ex.getMessage());
          }
        } else if (field.getName().equals("BRIGHTNESS_TEN_BITS")) {
          field.setAccessible(true);
          try {
            brightness_ten_bits = (int) field.get(pm);
            Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): BRIGHTNESS_TEN_BITS = " + (brightness_ten_bits));
          } catch (Exception ex) {
            Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): Exception - " + ex.getMessage());
          }
        } else if (field.getName().equals("BRIGHTNESS_ELEVEN_BITS")) {
          field.setAccessible(true);
          try {
            brightness_eleven_bits = (int) field.get(pm);
            Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): BRIGHTNESS_ELEVEN_BITS = " + (brightness_eleven_bits));
          } catch (Exception ex) {
            Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): Exception - " + ex.getMessage());
          }
        } else if (field.getName().equals("BRIGHTNESS_TWELVE_BITS")) {
          field.setAccessible(true);
          try {
            brightness_twelve_bits = (int) field.get(pm);
            Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): BRIGHTNESS_TWELVE_BITS = " + (brightness_twelve_bits));
          } catch (Exception ex) {
            Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): Exception - " + ex.getMessage());
          }
        }
      }
      if (brightness_twelve_bits > 0)
        defaultValue = brightness_twelve_bits;
      else if (brightness_eleven_bits > 0)
        defaultValue = brightness_eleven_bits;
      else if (brightness_ten_bits > 0)
        defaultValue = brightness_ten_bits;
      else if (brightness_on > 0)
        defaultValue = brightness_on;
    } else {
      Log.d(LOG_ID, "SystemConfig.getMaxBrightness(): Failed to get PowerManager instance");
    }

    Log.i(LOG_ID, "SystemConfig.getMaxBrightness(): return = " + defaultValue);
    return defaultValue;
  }

  /**
   * A timeout of 0 is treated as 45000 ms, the value the one-argument overload passes. A failed
   * write is only logged.
   */
  public static final void setBackground(Context ctx, long timeout) {
    Log.i(LOG_ID, "SystemConfig.setBackground(): new timeout = " + timeout);
    if (timeout == 0) {
      timeout = 45 * 1000;
    }
    try {
      Log.i(LOG_ID, "SystemConfig.setBackground(): Setting screen off");
      Settings.System.putLong(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
    } catch (Exception ex) {
      Log.e(LOG_ID, "Caught exception: ", ex);
    }
  }

  public static final void setBackground(Context ctx) {
    setBackground(ctx, 45 * 1000);
  }

  public static void exit(Context ctx) {
  }

  /**
   * Returns "" when the package cannot be found.
   */
  public static String getAppVersionName(Context context) {
    String versionName = "";
    try {
      String packageName = context.getApplicationContext().getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionName;
  }
  public static String getLibVersion(Context context) {
    String versionName = "";
      try {
          // Any failure to load the class, or to find or read its static version field, is logged
          // and "" is returned.
          Class<?> cls = ClassLoader.getDynamicClass(context, null, "com.welvatro.demo.lib.LibVersion");
          Field field = cls.getDeclaredField("version");
          Object result = field.get(null);
          versionName =  result.toString();
      } catch( Exception e) {
          Log.e(LOG_ID, "Failed to call getLibVersion: ", e);
      }

    return versionName;
  }

  /**
   * Returns 0 when the package cannot be found.
   */
  public static int getAppVersionCode(Context context) {
    int versionCode = 0;
    try {
      String packageName = context.getApplicationContext().getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      versionCode = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionCode;
  }

  public static String getApplicationName(Context context) {
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    int stringId = applicationInfo.labelRes;
    // A labelRes of 0 means there is no label resource, so nonLocalizedLabel is read; otherwise
    // the string resource is resolved.
    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
  }

  public static String getAppPackageName(Context ctx) {
    return ctx.getPackageName();
  }

  public static final String dockModeSuffix() {
    return "";
  }
}
