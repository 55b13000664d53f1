/*
 * Shows the settings screen as a list of headers loaded from a resource, keeps the screen on while
 * it is in the foreground, and routes header taps to other screens or dialogs. A tap can open a
 * diagnostics activity, call a dialog by reflection on a class loaded at run time, build a zip
 * dump of app files with optional file types the user picks, or edit general settings kept in a
 * private preferences file. The zip flow shares the busy flag and progress dialog fields between
 * the start of a dump, its completion callback and onDestroy, so a second dump cannot start from
 * this activity while one is running.
 */
package com.welvatro.demo.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvatro.demo.R;
import com.welvatro.demo.settings.utils.SM_AppDumpUtil;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {
    private static final String LOG_ID = SettingsActivity.class.getSimpleName();
    /**
     * True from the moment a dump starts until its completion callback runs; createZipDump refuses
     * to start another while it is set.
     */
    private boolean mCreatingZip = false;
    /**
     * Progress dialog for the running dump; set when a dump starts and cleared when either the
     * completion callback or onDestroy dismisses it.
     */
    private ProgressDialog mZipProgressDialog;
    /**
     * Created lazily on the first onResume and reused after that; acquired on each resume and
     * released on each pause.
     */
    private PowerManager.WakeLock mWakelock;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            // List and ringtone preferences are passed over, so their summaries stay as they are;
            // every other preference shows the raw value's string form, e.g. a stored "5" becomes
            // the summary "5".
            if (!(preference instanceof ListPreference) && !(preference instanceof RingtonePreference)) {
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be stored.
            return true;
        }
    };

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout and compares them with the extra-large constant;
        // the size constants rise from small to extra-large, so >= matches extra-large and any
        // larger size class.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /** Binds a preference's summary to its value. */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only fetches the action bar; the headers shown on this screen come from onBuildHeaders.
        setupActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // prevent screen from dimming and turning off
        try {
            // The lock is created once per activity instance and kept across pause and resume
            // cycles.
            if (mWakelock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A full wake lock keeps screen and keyboard lit, and ACQUIRE_CAUSES_WAKEUP turns
                // the screen on at the moment of acquiring.
                mWakelock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP), LOG_ID + ":wakelock");
                // Not reference-counted, so the acquire on every resume needs only the single
                // release in onPause.
                mWakelock.setReferenceCounted(false);
            }
            // make sure we don't hold onto it indefinitely; this isn't perfect
            // but probably better than nothing.
            mWakelock.acquire(300000);
        } catch (Exception ex) {
            // A failure here is only logged, and the screen may then dim as usual.
            Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWakelock != null) {
            // Releasing a non-counted lock drops it however many times onResume acquired it; the
            // 300000 ms (five minute) timeout on acquire limits how long it is held if this is not
            // reached.
            mWakelock.release();
        }
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        getActionBar();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // The two-pane layout, with headers beside their content, is used only on extra-large
        // screens.
        return isXLargeTablet(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // The same header resource is parsed again in isValidFragment to check fragment names.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Accepts the fragment names declared in the preference headers.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // A null name is rejected up front because equals is called on it below.
        if (fragmentName == null) {
            return false;
        }
        // Reloads the header list on every call and allows a fragment only if its name exactly
        // matches one declared there; no match gives false.
        List<Header> headers = new ArrayList<>();
        loadHeadersFromResource(R.xml.pref_headers, headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // The base call runs first, so every header still gets the default handling; the id checks
        // below add actions for particular headers.
        super.onHeaderClick(header, position);

        // Ids that match none of these branches get only the default handling.
        if (header.id == R.id.pref_diagnostics) {
            // open diagnostics as a separate activity
            startActivity(new Intent(this, DiagnosticsTabActivity.class));
        }
        else if (header.id == R.id.pref_experiences) {
            showExperienceSelectionDialog();
        }
        else if (header.id == R.id.pref_diag_zip) {
            showZipDumpDlg();
        }
        else if (header.id == R.id.pref_app_settings) {
            showAppSettingsDialog();
        }
        else if (header.id == R.id.pref_encryption) {
            showEncryptionDialog();
        }
    }

    private void showZipDumpDlg() {
        // Each filter pairs a display name with a path regular expression; the dialog's checkboxes
        // start from getIsAllowedArray, and this same object, edited in place, is handed to the
        // dump.
        final SM_AppDumpUtil.FileTypeFilterArray filetype_filters = new SM_AppDumpUtil.FileTypeFilterArray(
                new SM_AppDumpUtil.FileTypeFilter[]{
                        new SM_AppDumpUtil.FileTypeFilter("packages", "/data/data/.*/files/packages/.*", false),
                        new SM_AppDumpUtil.FileTypeFilter("cache", "/data/data/.*/cache/.*", false),
                        new SM_AppDumpUtil.FileTypeFilter("*.jar, *.so", "^.*\\.so$|^.*\\.jar$", false)
                }
        );

        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("Check to include these optional large file types in app dump")
            .setMultiChoiceItems(filetype_filters.getNames(), filetype_filters.getIsAllowedArray(),
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                            // which is the row index and matches the filter's index in the array,
                            // so each checkbox writes straight into its own filter's type_allowed
                            // flag.
                            filetype_filters.get(which).type_allowed = isChecked;
                        }
                    }
            )
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dump starts only on Ok, using whatever flags the checkboxes left set;
                    // Cancel does nothing.
                    createZipDump(filetype_filters);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
        dlg.show();
    }

    private void createZipDump(SM_AppDumpUtil.FileTypeFilterArray filetype_filters) {
        // A second request while a dump is running gets an error tone and a toast and returns
        // without changing any state.
        if (mCreatingZip) {
            // Prevent starting another dump while one is still running
            playSound(ToneGenerator.TONE_PROP_NACK);
            Toast.makeText(this, "Please wait, previous app dump still in progress...", Toast.LENGTH_LONG).show();
            return;
        }
        // Set before the async work starts and cleared only in the completion callback.
        mCreatingZip = true;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        File sdcard = Environment.getExternalStorageDirectory();
        // Builds the file name from the device id and a timestamp, then replaces each character
        // that is not a slash, ASCII letter, digit, dot or hyphen with an underscore; e.g. a
        // device id "ab:12" appears in the name as "ab_12".
        final String strZipOutPath = new File(sdcard.getPath(), ("/viewspotdump_" + SystemConfig.deviceId + "_" +
                formatter.format(new Date()) + ".zip").replaceAll("[^/a-zA-Z0-9.-]", "_")).getPath();

        // Non-cancelable and indeterminate, so the user cannot dismiss it while the dump runs; its
        // message is the target path.
        mZipProgressDialog = new ProgressDialog(this);
        mZipProgressDialog.setTitle( "Creating app dump..." );
        mZipProgressDialog.setMessage(strZipOutPath);
        mZipProgressDialog.setCancelable(false);
        mZipProgressDialog.setIndeterminate(true);
        mZipProgressDialog.show();

        // The completion callback clears the busy flag first, so a new dump can be requested even
        // when the activity was destroyed meanwhile.
        SM_AppDumpUtil.createZipDumpAsync(filetype_filters, strZipOutPath, this, new SM_AppDumpUtil.ZipCompletionCallback() {
            @Override
            public void onPostExecute(Boolean b) {
                mCreatingZip = false;
                // After onDestroy the dialog has already been dismissed and nulled there, so the
                // callback touches it only while the activity is alive.
                if (!isDestroyed()) {
                    mZipProgressDialog.dismiss();
                    mZipProgressDialog = null;
                }
                // b is the dump's success result; both outcomes show a toast with the path and
                // play a matching tone.
                if (b) {
                    Toast.makeText(SettingsActivity.this, "Done creating app dump: " + strZipOutPath, Toast.LENGTH_LONG).show();
                    playSound(ToneGenerator.TONE_PROP_ACK);
                }
                else {
                    Toast.makeText(SettingsActivity.this, "Error creating app dump: " + strZipOutPath, Toast.LENGTH_LONG).show();
                    playSound(ToneGenerator.TONE_PROP_NACK);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Takes down a progress dialog still on screen as the activity goes away; the pending
        // callback then skips the dialog because isDestroyed is true.
        if (mZipProgressDialog != null && mZipProgressDialog.isShowing()) {
            mZipProgressDialog.dismiss();
            mZipProgressDialog = null;
        }
    }

    private static boolean playSound(int toneType) {
        try {
            // Builds a new generator at maximum volume on the notification stream for each call;
            // failures to create it or to play are logged and ignored.
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneGen.startTone(toneType);
        } catch(Exception e) {
            Log.e("", "ToneGen exception " + e.toString());
        }
        // Always returns true, even when the tone failed.
        return true;
    }

    private void showExperienceSelectionDialog() {
        try {
            // Loads the class at run time and calls its static method by reflection with a null
            // receiver; any failure, including an absent class or method, lands in the catch and
            // shows a toast.
            com.welvatro.util.ClassLoader.getDynamicClass(this, null, "com.welvatro.demo.lib.Config")
                    .getMethod("showExperienceSelectionDialog", Context.class, boolean.class)
                    .invoke(null, this, true);
        }
        catch ( Exception e ) {
            Log.e( LOG_ID, "Failed to call showExperienceSelectionDialog: ", e);
            Toast.makeText(this, "Experience selection is not available prior to first-time run of the application", Toast.LENGTH_LONG).show();
        }
    }

    private void showEncryptionDialog() {
        try {
            // Same reflective path as the experience dialog, with only a Context argument.
            com.welvatro.util.ClassLoader.getDynamicClass(this, null, "com.welvatro.demo.lib.Config")
                    .getMethod("showEncryptionDialog", Context.class).invoke(null, this);
        }
        catch ( Exception e ) {
            Log.e( LOG_ID, "Failed to call showEncryptionDialog: ", e);
            Toast.makeText(this, "Failed to launch encryption dialog", Toast.LENGTH_LONG).show();
        }
    }

    private void showAppSettingsDialog() {
        // The views are built in code and stacked in one vertical layout; the final fields are
        // read back in the OK handler.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("General Settings");

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox forceDeviceTime = new CheckBox(this);

        // Every setting in this dialog is read from and written to the private "vars" preferences
        // file.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
        forceDeviceTime.setChecked(preferences.getBoolean("force_device_time", false));
        forceDeviceTime.setText("Use Device Time");
        linearLayout.addView(forceDeviceTime);

        final CheckBox useLogUrlOverride = new CheckBox(this);
        useLogUrlOverride.setText("Use Log URL override:");

        final EditText logUrlOverride = new EditText(this);
        // Each override follows one pattern: an empty or missing stored value leaves its box
        // unchecked and fills in a default text, otherwise the box is checked and the stored value
        // shown.
        if (TextUtils.isEmpty(preferences.getString("log_url_override", ""))) {
            useLogUrlOverride.setChecked(false);
            logUrlOverride.setText("https://logs.example/v1/log");
        } else {
            useLogUrlOverride.setChecked(true);
            logUrlOverride.setText(preferences.getString("log_url_override", ""));
        }

        linearLayout.addView(useLogUrlOverride);
        linearLayout.addView(logUrlOverride);

        final CheckBox useVbiv3Override = new CheckBox(this);
        useVbiv3Override.setText("Use VBIv3 override:");
        final EditText vbiv3Url = new EditText(this);
        if (TextUtils.isEmpty(preferences.getString("vbiv3_url_override", ""))) {
            useVbiv3Override.setChecked(false);
            vbiv3Url.setText("http://203.0.113.10:8080/v3/log");
        } else {
            useVbiv3Override.setChecked(true);
            vbiv3Url.setText(preferences.getString("vbiv3_url_override", ""));
        }
        linearLayout.addView(useVbiv3Override);
        linearLayout.addView(vbiv3Url);

        final EditText vbiv3ApiKey = new EditText(this);
        vbiv3ApiKey.setHint("API Key");
        // The API key has no checkbox; its stored value, or an empty field, is shown as is.
        vbiv3ApiKey.setText(preferences.getString("vbiv3_api_key", ""));
        linearLayout.addView(vbiv3ApiKey);

        final CheckBox usePricingUrlOverride = new CheckBox(this);
        usePricingUrlOverride.setText("Use Pricing URL override:");
        final EditText pricingUrlOverride = new EditText(this);
        if (TextUtils.isEmpty(preferences.getString("pricingurl_override", ""))) {
            usePricingUrlOverride.setChecked(false);
            pricingUrlOverride.setText("https://");
        }
        else {
            usePricingUrlOverride.setChecked(true);
            pricingUrlOverride.setText(preferences.getString("pricingurl_override", ""));
        }
        linearLayout.addView(usePricingUrlOverride);
        linearLayout.addView(pricingUrlOverride);

        final CheckBox useWebViewUrlOverride = new CheckBox(this);
        useWebViewUrlOverride.setText("Use WebView URL override:");
        final EditText webViewUrlOverride = new EditText(this);
        if (TextUtils.isEmpty(preferences.getString("mainwebviewurl_override", ""))) {
            useWebViewUrlOverride.setChecked(false);
            webViewUrlOverride.setText("https://");
        }
        else {
            useWebViewUrlOverride.setChecked(true);
            webViewUrlOverride.setText(preferences.getString("mainwebviewurl_override", ""));
        }
        linearLayout.addView(useWebViewUrlOverride);
        linearLayout.addView(webViewUrlOverride);

        dialog.setView(linearLayout);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();

                // Opens the same preferences file again to write the edited values.
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("force_device_time", forceDeviceTime.isChecked());
                // A value is stored only if its box is checked and its text is non-empty;
                // otherwise the key is removed, so unchecking clears the override and the next
                // dialog shows the default text again.
                if (useLogUrlOverride.isChecked() && !TextUtils.isEmpty(logUrlOverride.getText().toString())) {
                    editor.putString("log_url_override", logUrlOverride.getText().toString());
                } else {
                    editor.remove("log_url_override");
                }

                String v3Url = vbiv3Url.getText().toString();
                if (useVbiv3Override.isChecked() && !TextUtils.isEmpty(v3Url)) {
                    editor.putString("vbiv3_url_override", v3Url);
                }
                else {
                    editor.remove("vbiv3_url_override");
                }

                String apiKey = vbiv3ApiKey.getText().toString();
                // An empty key removes the entry rather than storing an empty string.
                if (TextUtils.isEmpty(apiKey)) {
                    editor.remove("vbiv3_api_key");
                }
                else {
                    editor.putString("vbiv3_api_key", apiKey);
                }

                if (usePricingUrlOverride.isChecked() && !TextUtils.isEmpty(pricingUrlOverride.getText().toString())) {
                    editor.putString("pricingurl_override", pricingUrlOverride.getText().toString());
                }
                else {
                    editor.remove("pricingurl_override");
                }

                if (useWebViewUrlOverride.isChecked() && !TextUtils.isEmpty(webViewUrlOverride.getText().toString())) {
                    editor.putString("mainwebviewurl_override", webViewUrlOverride.getText().toString());
                }
                else {
                    editor.remove("mainwebviewurl_override");
                }

                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
