package com.welvatro.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvatro.demo.settings.SettingsLoginActivity;
import com.welvatro.util.ApkConfig;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

/**
 * The launcher, also opened by the action in R.string.start_main_intent: sets up the process-wide
 * config, starts the vision service and opens the settings login.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemConfig.init(this);
        ApkConfig.init(this);
        TimeSync.setContext(getApplicationContext());
        startService(new Intent(this, visionService.class));
        startActivity(new Intent(this, SettingsLoginActivity.class));
        finish();
    }
}
