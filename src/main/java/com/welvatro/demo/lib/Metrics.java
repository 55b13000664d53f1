/*
 * Fills a caller's map with device, battery, build, app, clock, telephony, location and network
 * readings, one group per method, so the caller picks which groups to collect. Each method only
 * puts keys and never clears the map. When two methods write the same key, the value from the
 * later call stays.
 */
package com.welvatro.demo.lib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.welvatro.util.ApkConfig;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

import java.util.Map;
import java.util.TimeZone;

/**
 * Device and app metrics; each method fills the map it is handed, as SettingsMetrics calls them.
 */
public class Metrics {

    public static void addHardwareInfo(Context context, Map<String, Object> info) {
        info.put("deviceid", SystemConfig.deviceId);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
    }

    public static void addBatteryAndChargeAndDockInfo(Context context, Map<String, Object> info) {
        // Registering a null receiver just returns the last sticky battery broadcast and keeps no
        // registration, so nothing needs unregistering. A null result leaves out all battery keys.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // The level is scaled to a percentage: level 45 of scale 50 gives 45 * 100 / 50 = 90.
            // A scale of zero or less keeps the raw level, and a missing level with a missing
            // scale gives -1 * 100 / 100 = -1.
            info.put("battery_level", scale > 0 ? level * 100 / scale : level);
            // Full counts as charging, so a device that sits on its charger at 100% reports true.
            info.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
            info.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        }
        Intent dock = context.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
        // With no sticky dock event, the device is reported as undocked.
        info.put("dock_state", dock == null ? Intent.EXTRA_DOCK_STATE_UNDOCKED
                : dock.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
    }

    public static void addBuildInfo(Context context, Map<String, Object> info) {
        info.put("release", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("display", Build.DISPLAY);
    }

    public static void addSelfInfo(Map<String, Object> info) {
        info.put("package", SystemConfig.packageId);
        info.put("version", SystemConfig.packageVersionName);
        info.put("version_code", SystemConfig.packageVersionCode);
        info.put("unique_id", ApkConfig.getUniqueId());
    }

    /**
     * device_time is the raw system clock and time is the TimeSync value, so the gap between them
     * shows the correction in force.
     */
    public static void addTimeInfo(Context context, Map<String, Object> info) {
        info.put("device_time", System.currentTimeMillis());
        info.put("time", TimeSync.currentTimeMillis());
        info.put("time_error", TimeSync.error());
        info.put("timezone", TimeZone.getDefault().getID());
    }

    public static void addTelephonyInfo(Context context, Map<String, Object> info) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        info.put("operator", tm.getNetworkOperatorName());
        info.put("sim_state", tm.getSimState());
        info.put("phone_type", tm.getPhoneType());
    }

    public static void addLocationIfAvailable(Context context, Map<String, Object> info) {
        // Returns early only when neither fine nor coarse location is granted; either one is
        // enough to go on.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // getProviders(false) includes disabled providers too, and the loop keeps the fix with the
        // latest timestamp among them. If no provider has a fix, no location keys are added.
        for (String provider : lm.getProviders(false)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            info.put("latitude", last.getLatitude());
            info.put("longitude", last.getLongitude());
            info.put("accuracy", last.getAccuracy());
            info.put("time", last.getTime());
            info.put("provider", last.getProvider());
        }
    }

    public static void addConnectivityInfo(Context context, Map<String, Object> info) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, connected is false and type is "none".
        info.put("connected", network != null && network.isConnected());
        info.put("type", network == null ? "none" : network.getTypeName());
    }
}
