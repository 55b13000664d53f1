/*
 * Robolectric tests drive SettingsActivity through its header list and the dialogs or activities
 * each header opens, checking the diagnostics JSON, the app dump zip, the general override form,
 * the experience choice, the encryption prompt and the wake lock. Every test starts from the same
 * setup: a fixed secure id, a fully launched MainActivity, and a created SettingsActivity whose
 * controller is kept so later lifecycle steps can be driven. Helpers click a header and return the
 * newest dialog, press a dialog button and then drain the main looper so posted work runs, and
 * open a diagnostics row to parse the JSON handed to SettingsJsonActivity.
 */
package com.welvatro.demo.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welvatro.demo.MainActivity;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Header positions, in the order the first test asserts; clickHeader uses these indexes, so
     * reordering the headers breaks every test that relies on them.
     */
    private static final int DIAGNOSTICS = 0, EXPERIENCES = 1, APP_DUMP = 2, GENERAL = 3, ENCRYPTION = 4;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void startAppAndOpenSettings() {
        // ANDROID_ID is set before any activity starts, so code reading that secure setting gets
        // the same value in every run; tests compare against SystemConfig.deviceId, not this
        // string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a41d7e3b086");
        // MainActivity is set up first and the intent it started is taken off the queue, so later
        // getNextStartedActivity calls see only what the settings code starts.
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        // The controller is kept so wakeLockIsHeldWhileResumed can pause and resume this same
        // instance.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    /**
     * Clicks the header row at the given position and returns the latest dialog cast to
     * AlertDialog; for Diagnostics, which starts an activity, the caller ignores the result.
     */
    private AlertDialog clickHeader(int position) {
        shadowOf(settings.getListView()).performItemClick(position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the button's handler posted to the main thread
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call consumes one started intent, checks that it targets SettingsJsonActivity with the
     * expected title, and parses its JSON string extra, so a second call reads a second launch.
     */
    private JSONObject openDiagnostics(DiagnosticsTabActivity tabs, int position, String title) throws Exception {
        shadowOf(tabs.getListView()).performItemClick(position);
        Intent json = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SettingsJsonActivity.class.getName(), json.getComponent().getClassName());
        assertEquals(title, json.getStringExtra(SettingsJsonActivity.TITLE_EXTRA));
        return new JSONObject(json.getStringExtra(SettingsJsonActivity.JSONSTR_EXTRA));
    }

    @Test
    public void diagnosticsShowMetricsAndConfigJson() throws Exception {
        ListView headers = settings.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            // The header list adapter yields PreferenceActivity.Header items, whose title is read
            // as the visible label.
            titles.add(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).title.toString());
        }
        assertEquals(List.of("Diagnostics", "Experiences", "App dump", "General settings", "Encryption"), titles);

        clickHeader(DIAGNOSTICS);
        Intent diagnostics = shadowOf(settings).getNextStartedActivity();
        // The intent the Diagnostics header started is replayed into a newly built
        // DiagnosticsTabActivity, since Robolectric only records started activities and does not
        // launch them.
        DiagnosticsTabActivity tabs = Robolectric.buildActivity(DiagnosticsTabActivity.class, diagnostics).setup().get();

        JSONObject metrics = openDiagnostics(tabs, 0, "Metrics");
        List<String> sections = new ArrayList<>();
        // Section names are compared as an ordered list, so the insertion order of keys in the
        // metrics JSON is fixed by this test too.
        metrics.keys().forEachRemaining(sections::add);
        assertEquals(List.of("HardwareInfo", "BatteryInfo", "BuildInfo", "AppInfo", "TimeInfo", "TelephonyInfo",
                "LocationInfo", "ConnectivityInfo"), sections);
        assertEquals(SystemConfig.deviceId, metrics.getJSONObject("HardwareInfo").getString("deviceid"));
        assertEquals("1.0", metrics.getJSONObject("AppInfo").getString("version"));
        for (String section : sections) {
            // Every section except LocationInfo must be non-empty, and LocationInfo must be empty
            // while no location permission is granted; the section name is the failure message.
            assertEquals(section, section.equals("LocationInfo"), metrics.getJSONObject(section).length() == 0);
        }

        // with a location permission and a last known location, the location is reported
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // Metrics is opened again after the simulated fix, so the JSON must be built on each click
        // rather than once when the tabs were created.
        JSONObject located = openDiagnostics(tabs, 0, "Metrics").getJSONObject("LocationInfo");
        assertEquals(52.5, located.getDouble("latitude"), 1e-9);

        JSONObject config = openDiagnostics(tabs, 1, "Config");
        // immersiveMode is true here, the same build config value ApkConfigTest reads through
        // ApkConfig.get.
        assertTrue(config.getJSONObject("ConfigInfo").getBoolean("immersiveMode"));
        assertEquals("com.welvatro.demo", config.getJSONObject("PackageInfo").getString("package_name"));
    }

    /**
     * Collects entry names in the zip's own order; try-with-resources closes the ZipFile even if
     * reading the entries throws.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
        }
        return names;
    }

    @Test
    public void appDumpZipsTheFilteredDataWithMetricsAndConfig() throws Exception {
        // Two empty files: keep.txt must appear in a default dump, while big.jar must be left out
        // until the jar/so filter is checked.
        new FileOutputStream(new File(app.getFilesDir(), "keep.txt")).close();
        new FileOutputStream(new File(app.getFilesDir(), "big.jar")).close();

        List<Runnable> background = new ArrayList<>();
        // AsyncTasks are queued in this list instead of run, so the first dump stays in progress
        // and the second request hits the busy path.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        press(clickHeader(APP_DUMP), AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // a second dump while this one runs is refused
        press(clickHeader(APP_DUMP), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please wait, previous app dump still in progress...", ShadowToast.getTextOfLatestToast());
        // Still one queued task: the refused request started no second dump.
        assertEquals(1, background.size());

        // Running the task, then idling the looper, delivers its result on the main thread, which
        // closes the progress dialog and shows the done toast.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        File[] dumps = Environment.getExternalStorageDirectory().listFiles((dir, name) ->
                name.matches("viewspotdump_" + SystemConfig.deviceId + "_\\d{8}_\\d{6}\\.zip"));
        assertEquals(1, dumps.length);
        assertEquals("Done creating app dump: " + dumps[0].getPath(), ShadowToast.getTextOfLatestToast());
        List<String> names = entries(dumps[0]);
        // App data is stored under a path that ends in /files/, so only the suffix is matched.
        assertTrue(names.stream().anyMatch(n -> n.endsWith("/files/keep.txt")));
        assertFalse(names.stream().anyMatch(n -> n.endsWith(".jar")));
        assertTrue(names.contains("metrics.json"));
        assertTrue(names.contains("configInfo.json"));

        // with "*.jar, *.so" checked, the jar is taken too
        AlertDialog filters = clickHeader(APP_DUMP);
        // Index 2 of the filter dialog's list is checked before the positive button, so the new
        // choice applies to this dump.
        shadowOf(filters.getListView()).performItemClick(2);
        press(filters, AlertDialog.BUTTON_POSITIVE);
        // The second dump is the task at index 1, because the list still holds the first, already
        // run, task.
        background.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        String done = ShadowToast.getTextOfLatestToast();
        // The new zip's path is cut from the done toast after the first ": ", since the storage
        // directory now holds two dumps.
        assertTrue(entries(new File(done.substring(done.indexOf(": ") + 2))).stream().anyMatch(n -> n.endsWith("/files/big.jar")));
    }

    @Test
    public void generalSettingsSaveCheckedOverridesAndUseDeviceTime() {
        // vars is the preferences file the general dialog saves to; the VBIv3 override is stored
        // up front so the test can see unchecking it remove the key.
        SharedPreferences vars = app.getSharedPreferences("vars", Context.MODE_PRIVATE);
        vars.edit().putString("vbiv3_url_override", "http://localhost:8080/v3/log").commit();
        // This call puts TimeSync over a minute ahead of the system clock, as the next line
        // confirms, so the test can see Use Device Time undo it.
        TimeSync.adjustError(0, 3_600_000, 0);
        assertTrue(TimeSync.currentTimeMillis() - System.currentTimeMillis() > 60_000);

        AlertDialog dialog = clickHeader(GENERAL);
        // The form is the first child of the dialog's custom frame, and its rows are addressed by
        // position, so inserting a row shifts every index used below.
        LinearLayout form = (LinearLayout) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((CheckBox) form.getChildAt(0)).setChecked(true);                         // Use Device Time
        ((CheckBox) form.getChildAt(1)).setChecked(true);                         // log URL, with its text
        ((CheckBox) form.getChildAt(3)).setChecked(false);                        // VBIv3 URL, saved before
        ((EditText) form.getChildAt(5)).setText("key-1");                         // API key
        ((CheckBox) form.getChildAt(6)).setChecked(true);                         // pricing URL, text emptied
        ((EditText) form.getChildAt(7)).setText("");
        // press idles the looper, so the save handler's preference writes are done before vars is
        // read.
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        assertTrue(vars.getBoolean("force_device_time", false));
        // The log URL box was checked without editing its text, so the field's preset text is what
        // gets saved.
        assertEquals("https://logs.example/v1/log", vars.getString("log_url_override", null));
        assertFalse(vars.contains("vbiv3_url_override"));
        assertEquals("key-1", vars.getString("vbiv3_api_key", null));
        // Checked but with empty text, the pricing override is removed, so empty counts as no
        // override.
        assertFalse(vars.contains("pricingurl_override"));
        assertFalse(vars.contains("mainwebviewurl_override"));
        // With Use Device Time checked, TimeSync is back within a minute of the system clock.
        assertTrue(Math.abs(TimeSync.currentTimeMillis() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void experiencesDialogStoresTheChosenPackage() {
        AlertDialog dialog = clickHeader(EXPERIENCES);
        ListView choices = dialog.getListView();
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("alpha", choices.getAdapter().getItem(0));
        assertEquals("beta", choices.getAdapter().getItem(1));
        // Clicking an item stores its name under "experience" in the config preferences at once,
        // with no confirm button.
        shadowOf(choices).performItemClick(1);
        assertEquals("beta", app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("experience", null));

        // Reopening the dialog shows the stored choice checked, so the dialog reads the preference
        // back when built.
        assertEquals(1, clickHeader(EXPERIENCES).getListView().getCheckedItemPosition());
    }

    @Test
    public void encryptionDialogOffersEncryptionOnlyWhenInactive() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With encryption active the dialog only reports status; its positive button is not shown.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        AlertDialog dialog = clickHeader(ENCRYPTION);
        assertEquals("Storage is encrypted", shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());

        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        dialog = clickHeader(ENCRYPTION);
        assertEquals("Storage is not encrypted", shadowOf(dialog).getMessage().toString());
        // Confirming on an unencrypted device launches the platform's start-encryption action.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wakeLockIsHeldWhileResumed() {
        // The latest wake lock is the one taken while the activity was set up; pause must release
        // it and resume acquire it again.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
    }
}
