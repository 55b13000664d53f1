/*
 * Holds two pieces of process-wide static state set up by init: a per-install identifier kept in
 * private SharedPreferences, and a JSON object parsed from the build_config.json asset. init must
 * run before get or getConfig. Until it runs, or when the asset is missing or unparsable,
 * mApkConfig stays null, so get(key) throws and get(key, default) returns the default. The
 * identifier is created on the first init only, and later runs read it back.
 */
package com.welvatro.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

public class ApkConfig {
    private static JSONObject mApkConfig;
    private static String mUniqueId;
    public static final String LOG_ID = "ApkConfig";

    public static final String VERIFY_INSTALLER_REQUIRED = "verifyInstallerRequired";
    public static final String CM_REPORTING_REQUIRED = "cmReportingRequired";
    public static final String IMMERSIVE_MODE = "immersiveMode";
    public static final String EXPERIENCE_SWAP_ENABLED = "experienceSwapEnabled";
    public static final String BLOCK_SERVICE = "blockService";
    public static final String BLOCK_SERVICE_FEATURES = "blockServiceFeatures";
    public static final String DEMO_RESTART_PERIOD = "demoRestartPeriod";

    public static void init(Context context) {
        loadUniqueId(context);
        loadConfig(context);
    }

    /**
     * Throws a JSONException when the key is absent, and a NullPointerException when no config was
     * loaded.
     */
    public static Object get(String key) throws Exception {
        return mApkConfig.get(key);
    }

    /**
     * Any failure, whether a missing key or an unloaded config, is swallowed and _default is
     * returned.
     */
    public static Object get(String key, Object _default) {
        try {
            return mApkConfig.get(key);
        } catch (Exception x) {
            return _default;
        }
    }


    public static String getUniqueId() {
        return mUniqueId;
    }

    private static void loadUniqueId(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(LOG_ID, Context.MODE_PRIVATE);
            mUniqueId = prefs.getString("uniqueId", null);
            // Only the first run on an install generates and stores an id; later runs reuse the
            // saved one.
            if(mUniqueId == null) {
                mUniqueId = generateUniqueId(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uniqueId", mUniqueId);
                // commit writes synchronously, so the id is on disk before init goes on to load
                // the config.
                editor.commit();
            }
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    private static void loadConfig(Context context) {
        try {
            InputStream is = context.getAssets().open("build_config.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line;
            while((line = reader.readLine()) != null) {
                // readLine strips line endings, so each one is added back before parsing.
                sb.append(line + "\n");
            }

            is.close();

            // A missing asset is only caught, not logged, and mApkConfig keeps its earlier value,
            // which is null on a first init.
            mApkConfig = new JSONObject(sb.toString());
        } catch (FileNotFoundException fx) {
            // file not in assets
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    private static String generateUniqueId(Context context) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            String txt = Long.toString(System.currentTimeMillis());
            md.update(txt.getBytes());
            byte[] digest = md.digest();
            // Signum 1 makes the 16 digest bytes read as a non-negative number. toString(16) drops
            // leading zeros, so a digest starting with byte 0x0a yields an id starting with "a",
            // and the id can be shorter than 32 hex digits.
            BigInteger bigInt = new BigInteger(1,digest);
            return bigInt.toString(16);
        } catch (Exception e) {
            // Fixed fallback id, so every install without MD5 shares it.
            return "error_id_no_md5";
        }
    }

    public static JSONObject getConfig() {
        return mApkConfig;
    }
}
