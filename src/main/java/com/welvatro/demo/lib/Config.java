/*
 * Gathers the app's settings and package facts into maps for display, and shows two dialogs: one
 * picks the experience stored in the "config" preferences, and the other reports storage
 * encryption. The map methods only add to the map they are given, so the caller owns it and
 * decides what it held before.
 */
package com.welvatro.demo.lib;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welvatro.util.ApkConfig;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's configuration and its experience and encryption dialogs, as SettingsActivity and
 * SettingsConfig call them.
 */
public class Config {
    private static final String EXPERIENCE_KEY = "experience";

    /**
     * Copies each key of the ApkConfig JSON, then every entry of the "vars" preferences. The
     * preferences go in last, so a key present in both ends up with its preference value. With no
     * JSON config, only the preferences are added.
     */
    public static void getConfigInfo(Context context, Map<String, Object> info) {
        JSONObject config = ApkConfig.getConfig();
        if (config != null) {
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.put(key, config.opt(key));
            }
        }
        info.putAll(context.getSharedPreferences("vars", Context.MODE_PRIVATE).getAll());
    }

    /**
     * getPackageInfo throws NameNotFoundException before anything is put, so on failure the map is
     * left untouched.
     */
    public static void getPackageInfo(Context context, Map<String, Object> info) throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.put("package_name", pi.packageName);
        info.put("version_name", pi.versionName);
        info.put("version_code", pi.versionCode);
        info.put("first_install_time", pi.firstInstallTime);
        info.put("last_update_time", pi.lastUpdateTime);
    }

    public static void showExperienceSelectionDialog(Context context, boolean cancelable) throws IOException {
        final List<String> names = new ArrayList<>();
        // Lists only the top level of the assets and turns each .cpkg file into a name without the
        // extension, so "intro.cpkg" becomes "intro". An IOException from list passes to the
        // caller.
        for (String file : context.getAssets().list("")) {
            if (file.endsWith(".cpkg")) {
                names.add(file.substring(0, file.length() - ".cpkg".length()));
            }
        }
        final SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Experiences")
                .setCancelable(cancelable);
        if (names.isEmpty()) {
            builder.setMessage("No experiences are installed").setPositiveButton("OK", null);
        } else {
            // The checked row is the position of the stored name. With no stored name, or one no
            // longer among the assets, indexOf gives -1 and no row starts checked.
            builder.setSingleChoiceItems(names.toArray(new String[0]),
                    names.indexOf(config.getString(EXPERIENCE_KEY, null)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // apply writes the choice asynchronously, but later reads of the same
                            // preferences already see it in memory.
                            config.edit().putString(EXPERIENCE_KEY, names.get(which)).apply();
                            dialog.dismiss();
                        }
                    });
        }
        builder.show();
    }

    public static void showEncryptionDialog(final Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int status = dpm.getStorageEncryptionStatus();
        String message;
        switch (status) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                message = "Storage encryption is not supported on this device";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                message = "Storage is not encrypted";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                message = "Storage encryption is being activated";
                break;
            default:
                message = "Storage is encrypted";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Encryption")
                .setMessage(message)
                .setNegativeButton("Close", null);
        // Only an unencrypted device gets an Encrypt button; every other status, including the
        // default branch, offers just Close.
        if (status == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
            builder.setPositiveButton("Encrypt", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION));
                }
            });
        }
        builder.show();
    }
}
