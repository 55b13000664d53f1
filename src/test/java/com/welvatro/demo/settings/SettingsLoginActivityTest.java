/*
 * Robolectric tests of SettingsLoginActivity: the version and device id labels, the preload device
 * id lookup, the password field's wrong-password and show/hide behaviour, and the system settings
 * and app update buttons. Each test first sets a fixed ANDROID_ID and launches MainActivity,
 * taking its started intent off the queue, so the login screen is built after the main screen's
 * startup has run. login() builds a fresh activity on every call, which is how tests see file and
 * preference changes made since the last build.
 */
package com.welvatro.demo.settings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatro.demo.MainActivity;
import com.welvatro.demo.R;
import com.welvatro.util.SystemConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startApp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a41d7e3b086");
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
    }

    private SettingsLoginActivity login() {
        return Robolectric.buildActivity(SettingsLoginActivity.class).setup().get();
    }

    /**
     * Reads a label's text by view id; every label checked here is a TextView.
     */
    private static String text(SettingsLoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * Writes the id followed by a second line; the tests expect only the first line in the label,
     * so extra lines must not show up. mkdirs creates the directory when it is missing.
     */
    private static void write(File dir, String deviceId) throws IOException {
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "cm_preload_device_id"))) {
            writer.write(deviceId + "\nsecond line\n");
        }
    }

    @Test
    public void showsVersionsDeviceIdAndPreloadDeviceIdFromExternalStorageElseFiles() throws IOException {
        // Both files exist here, and the external storage copy wins.
        write(Environment.getExternalStorageDirectory(), "ext-77");
        write(app.getFilesDir(), "files-55");
        SettingsLoginActivity login = login();
        assertEquals("App version: 1.0", text(login, R.id.apk_version));
        assertEquals("App version code: 1", text(login, R.id.apk_version_code));
        assertEquals("Lib version: 1.0.0", text(login, R.id.lib_version));
        assertEquals("Content version: 1.0", text(login, R.id.content_version));
        // Guards against an empty id, which would let the next assertion pass with a blank label.
        assertFalse(SystemConfig.deviceId.isEmpty());
        assertEquals("Device ID: " + SystemConfig.deviceId, text(login, R.id.device_id));
        assertEquals("Preload Device ID: ext-77", text(login, R.id.preload_device_id));

        // The label is filled when the activity is built, so a new login() is needed after
        // deleting the external file to see the fallback to the files dir copy.
        new File(Environment.getExternalStorageDirectory(), "cm_preload_device_id").delete();
        assertEquals("Preload Device ID: files-55", text(login(), R.id.preload_device_id));

        new File(app.getFilesDir(), "cm_preload_device_id").delete();
        // With neither file present the label reads N/A.
        assertEquals("Preload Device ID: N/A", text(login(), R.id.preload_device_id));
    }

    @Test
    public void wrongPasswordToastsAndClearsTheField() {
        SettingsLoginActivity login = login();
        EditText password = login.findViewById(R.id.login_password);
        password.setText("not the password");
        // The done editor action submits the field and triggers the password check.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.incorrect_pwd), ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the user here: the field is cleared, nothing is started and the
        // activity keeps running.
        assertEquals("", password.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void eyeButtonShowsThenHidesThePassword() {
        SettingsLoginActivity login = login();
        EditText password = login.findViewById(R.id.login_password);
        ImageView eye = login.findViewById(R.id.password_show_eye);
        // The field starts masked with the show icon; each eye click swaps both the transformation
        // and the icon, so two clicks return to the start.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.password_eye_show, shadowOf(eye.getDrawable()).getCreatedFromResId());

        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.password_eye_hide, shadowOf(eye.getDrawable()).getCreatedFromResId());

        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.password_eye_show, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void systemSettingsOpensAppDetailsAndAppUpdateOpensTheMainActivity() {
        SettingsLoginActivity login = login();
        login.findViewById(R.id.sys_settings).performClick();
        Intent details = shadowOf(login).getNextStartedActivity();
        // System settings opens this package's app details page through a package: data URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.welvatro.demo", details.getDataString());
        // The update button stays hidden unless AppUpdateAvailable is true in app_meta.
        assertEquals(View.GONE, login.findViewById(R.id.app_update).getVisibility());

        // commit writes synchronously, so the activity built on the next line sees the flag.
        app.getSharedPreferences("app_meta", Context.MODE_PRIVATE).edit().putBoolean("AppUpdateAvailable", true).commit();
        login = login();
        View update = login.findViewById(R.id.app_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        // Clicking update records SettingsTriggeredAppUpdate in app_meta before leaving for
        // MainActivity.
        assertTrue(app.getSharedPreferences("app_meta", Context.MODE_PRIVATE).getBoolean("SettingsTriggeredAppUpdate", false));
        Intent main = shadowOf(login).getNextStartedActivity();
        // The intent is resolved through the package manager rather than read from its component,
        // so the check holds whether it names MainActivity directly or by action.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        assertTrue(login.isFinishing());
    }
}
