/*
 * Lists the two diagnostics sources. On a tap, it builds that source's JSON at that moment and
 * opens it with the tab's name as the title.
 */
package com.welvatro.demo.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvatro.demo.settings.utils.SettingsConfig;
import com.welvatro.demo.settings.utils.SettingsMetrics;

/**
 * One entry per diagnostics source; choosing one shows its JSON in SettingsJsonActivity.
 */
public class DiagnosticsTabActivity extends ListActivity {
    /**
     * The row order here is the position that the click handler tests.
     */
    private static final String[] TABS = {"Metrics", "Config"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, TABS));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, SettingsJsonActivity.class);
        intent.putExtra(SettingsJsonActivity.TITLE_EXTRA, TABS[position]);
        // Position 0 is Metrics and any other position is Config, so a new entry in TABS needs its
        // own branch here.
        intent.putExtra(SettingsJsonActivity.JSONSTR_EXTRA, position == 0
                ? SettingsMetrics.toJsonString(this) : SettingsConfig.toJsonString(this));
        startActivity(intent);
    }
}
