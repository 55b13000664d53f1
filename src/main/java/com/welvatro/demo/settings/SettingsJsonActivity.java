/*
 * Shows a JSON string from the starting intent as a zoomable tree in a recycler view inside a
 * horizontal scroll view, and copies it pretty-printed to the clipboard from the options menu. The
 * title extra becomes the window title with " json" appended, and the jsonstr extra is bound to
 * the tree view in onCreate.
 */
package com.welvatro.demo.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.welvatro.demo.R;
import com.welvatro.util.OSUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.yuyh.jsonviewer.library.JsonRecyclerView;

import org.json.JSONObject;

public class SettingsJsonActivity extends Activity {
    /**
     * Intent extra keys that a caller sets before starting this activity.
     */
    public static final String TITLE_EXTRA = "title";
    public static final String JSONSTR_EXTRA = "jsonstr";

    private JsonRecyclerView mRecyclerView;
    private HorizontalScrollView mHScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_json);

        Intent intent = getIntent();
        // A missing title extra yields "null json", since string concatenation prints null.
        setTitle(intent.getStringExtra(TITLE_EXTRA) + " json");
        String jsonstr = intent.getStringExtra(JSONSTR_EXTRA);

        mHScrollView = findViewById(R.id.hsv);
        mRecyclerView = findViewById(R.id.rv_json);
        mRecyclerView.setScaleEnable(true);
        // While a second finger is down, the horizontal scroll view is told not to intercept
        // touches, so a pinch reaches the recycler view for scaling instead of scrolling sideways;
        // lifting that extra finger lets it intercept again.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getActionMasked() & e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mHScrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mHScrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false never claims the gesture; the listener only toggles the parent's
                // interception.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        mRecyclerView.bindJson(jsonstr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Reuses the diagnostics tab menu; only its copy action is handled here.
        inflater.inflate(R.menu.menu_diagnostics_tab, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_copy_current) {
            copyJsonToClipboard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void copyJsonToClipboard() {
        // Takes the object back from the view and pretty-prints it before copying; the toast names
        // the window title.
        OSUtils.setClipboardText(this, toPrettyFormat(mRecyclerView.getJSONObject()));
        Toast.makeText(this, String.format(getString(R.string.copied_all_format), getTitle()),
                Toast.LENGTH_LONG).show();
    }

    /** JSONObject to formatted json string */
    public static String toPrettyFormat(JSONObject json) {
        // Reparses the org.json text into a Gson tree and prints it again with indentation,
        // keeping null members, e.g. {"a":null} prints as a multi-line object holding "a": null.
        return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(JsonParser.parseString(json.toString()));
    }
}
