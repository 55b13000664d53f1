/*
 * Shows a password screen that guards the app's settings, along with version, content-version and
 * device-ID details. onCreate inflates the layout and fills the info views, then attaches
 * listeners and focuses the password field. When the keyboard submits, checkInput salts and
 * SHA-256-hashes the typed text and compares the hex digest with a stored one. A match opens
 * SettingsActivity and closes this screen; a mismatch shows a toast and clears the field. Two
 * buttons open the system app-details page or relaunch the main intent after setting an update
 * flag in shared preferences.
 */
package com.welvatro.demo.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.welvatro.demo.R;
import com.welvatro.demo.settings.utils.SettingsMetrics;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsLoginActivity extends Activity implements View.OnClickListener{
	private static final String LOG_ID = "SettingsLoginActivity";
	/**
	 * Lowercase hex SHA-256 digest (64 characters) that checkInput compares against the hash of
	 * the typed password.
	 */
	private static final String SETTINGS_HASH = "f9e264a0e65ad7cf8780b79530b15f695f5a8deb25c23cecc8007da5156df06a";

	/**
	 * Hex text that fromHex decodes into 16 salt bytes, which are fed to the digest before the
	 * password.
	 */
	private static final String SETTINGS_SALT = "cc393e310c1e356ac0ce401f2d0e4cee";
	private static final String PRELOAD_DEVICE_ID_FILE = "cm_preload_device_id";
	/**
	 * Starts false, which matches the show-eye icon set in initView; onClick flips it.
	 */
	private boolean mIsShowPassword = false;
	private EditText mTxtLoginPassword;
	private ImageView mImgPwdShowEye;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_login_layout);
		// initView must run before initListener, because initListener uses the views that initView
		// looks up.
		initView();
		initListener();
		focusPasswordTxt();
	}

	private void initView() {
		mTxtLoginPassword = findViewById(R.id.login_password);
		mImgPwdShowEye = findViewById(R.id.password_show_eye);
		mImgPwdShowEye.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.password_eye_show));

		TextView verText = findViewById(R.id.apk_version);
		verText.setText("App version: " + SystemConfig.getAppVersionName(this));

		TextView verCodeText = findViewById(R.id.apk_version_code);
		verCodeText.setText("App version code: " + SystemConfig.getAppVersionCode(this));

		TextView libVerText = findViewById(R.id.lib_version);
		libVerText.setText("Lib version: " + SystemConfig.getLibVersion(this));

		// display the content version reported by the library
		TextView cvText = findViewById(R.id.content_version);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		if (SettingsMetrics.getSelfInfo(this, info)) {
			// The cast requires the library to store "version" as a String or null; an empty or
			// null value is shown as N/A.
			String cv = (String) info.get("version");
			cvText.setText("Content version: " + (TextUtils.isEmpty(cv) ? "N/A" : cv) );
		} else {
			cvText.setText("Content version: LIB N/A");
		}

		TextView deviceText = findViewById(R.id.device_id);
		Map<String, Object> hardwareInfo = new LinkedHashMap<String, Object>();
		if (SettingsMetrics.getMetricsHardwareInfo(this, hardwareInfo)) {
			String did = (String) hardwareInfo.get("deviceid");
			deviceText.setText("Device ID: " + (TextUtils.isEmpty(did) ? "N/A" : did));
		} else {
			deviceText.setText("Device ID: N/A");
		}

		// Read and display the preload device id, first from external storage, then from the app files dir
		TextView preloadDeviceText = findViewById(R.id.preload_device_id);
		String preloadDeviceId = readDeviceIdFromFilesystem(Environment.getExternalStorageDirectory());
		// The fallback runs only on null, meaning the file could not be read. A blank first line
		// returns an empty string, so the fallback is skipped and N/A is shown.
		if (preloadDeviceId == null) {
			preloadDeviceId = readDeviceIdFromFilesystem(getFilesDir());
		}
		if (!TextUtils.isEmpty(preloadDeviceId)) {
			preloadDeviceText.setText("Preload Device ID: " +  preloadDeviceId);
		} else {
			preloadDeviceText.setText("Preload Device ID: N/A");
		}

		Button sysSettingsButton = findViewById(R.id.sys_settings);
		sysSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.parse("package:" + SystemConfig.getAppPackageName(SettingsLoginActivity.this)));
				// Opens the system app-details page for this package, with request code 0.
				startActivityForResult(intent, 0);
			}
		});

		Button appUpdateButton = findViewById(R.id.app_update);
		appUpdateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreference = getApplicationContext().getSharedPreferences("app_meta", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreference.edit();
				edit.putBoolean("SettingsTriggeredAppUpdate", true);
				// commit writes synchronously, so the flag is stored before this task is removed
				// below.
				edit.commit();

				final String lsMainActivity = getString(R.string.start_main_intent);
				// The intent action comes from a string resource rather than a class reference.
				Intent lsMainIntent = new Intent(lsMainActivity);
				lsMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(lsMainIntent);
				finishAndRemoveTask();
			}
		});

		// An absent key reads as false, so the button stays hidden until AppUpdateAvailable is
		// stored as true.
		boolean isAppUpdateAvailable = getApplicationContext().getSharedPreferences("app_meta", Context.MODE_PRIVATE).getBoolean("AppUpdateAvailable", false);
		if (!isAppUpdateAvailable) {
			appUpdateButton.setVisibility(View.GONE);
		}
	}

	private void initListener() {
		mImgPwdShowEye.setOnClickListener(this);
		mTxtLoginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int actionId,
										  KeyEvent event) {
				// The check runs on Send, on Done, or on a key-down event for the delete key.
				// Other actions return false and are left to the default handling.
				if ((actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
						&& KeyEvent.KEYCODE_DEL == event.getKeyCode()
						&& KeyEvent.ACTION_DOWN == event.getAction()))) {
					checkInput();
					return true;
				}
				return false;
			}
		});
	}

	private void focusPasswordTxt() {
		mTxtLoginPassword.setFocusable(true);
		mTxtLoginPassword.setFocusableInTouchMode(true);
		mTxtLoginPassword.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.password_show_eye:
				mIsShowPassword = !mIsShowPassword;
				if (mIsShowPassword) {
					mImgPwdShowEye.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.password_eye_hide));
					mTxtLoginPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mImgPwdShowEye.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.password_eye_show));
					mTxtLoginPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Moves the cursor to the end of the text after the display mode changes.
				mTxtLoginPassword.setSelection(mTxtLoginPassword.getText().toString().length());
				break;
			default:
				break;
		}

	}
	/**
	 * Decodes hex two characters at a time; for example, "0aff" becomes {0x0a, (byte) 0xff}. An
	 * odd final character is dropped. After a bad pair the loop stops, and the remaining bytes
	 * stay zero.
	 */
	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			try {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			} catch (NumberFormatException e) {
				Log.e(LOG_ID, "Exception ", e);
				break;
			}
		}
		return bytes;
	}

	private static String getHash(String password) {
		final byte[] salt = fromHex(SETTINGS_SALT);
		String generatedPassword;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt);
			// The password is encoded with the platform default charset and digested after the
			// salt, so the result is SHA-256(salt followed by password).
			byte[] bytes = md.digest(password.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte aByte : bytes) {
				// Adding 0x100 always yields three hex digits, and substring(1) keeps the last
				// two. For example, byte 0x0a gives 266, which is "10a", so "0a" is appended; byte
				// -1 gives 511, which is "1ff", so "ff" is appended.
				sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
			}
			generatedPassword = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_ID, "getHash exception: ", e);
			// A null result never equals SETTINGS_HASH in checkInput, so it is treated as a wrong
			// password.
			generatedPassword = null;
		}
		return generatedPassword;
	}

	private void checkInput() {
		String hash = getHash(mTxtLoginPassword.getText().toString());
		if (TextUtils.equals(SETTINGS_HASH, hash)) {
			launchSetting();
			// Finishing after the launch removes the login screen, so going back from settings
			// does not return to it.
			finish();
		} else {
			Toast.makeText(this, getString(R.string.incorrect_pwd), Toast.LENGTH_LONG).show();
			// Clearing the field makes the user retype the whole password after a failure.
			mTxtLoginPassword.setText("");
		}
	}

	private void launchSetting() {
		Intent intent = new Intent(SettingsLoginActivity.this, SettingsActivity.class);
		startActivity(intent);
	}

    // Read the preload device id from the first line of its file in the given directory
	public static String readDeviceIdFromFilesystem(File basePath) {
		// Returns the file's first line, null if the file is empty, or null on any IOException,
		// such as a missing file.
		String deviceId = null;
		try {
			File file = new File(basePath, PRELOAD_DEVICE_ID_FILE);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			deviceId = reader.readLine();
			reader.close();
			Log.i(LOG_ID, "Read "+ deviceId + " from file: " + file);
		} catch (IOException e) {
			Log.e(LOG_ID, "Failed to read deviceId from path: " + basePath, e);
			deviceId = null;
		}
		return deviceId;
	}
}
