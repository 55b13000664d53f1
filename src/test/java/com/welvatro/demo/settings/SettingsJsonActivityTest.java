/*
 * Opens SettingsJsonActivity with a title and a JSON string, then checks the title suffix, the
 * rows the JSON tree renders, and the copy menu action with its toast. The copied text is compared
 * by parsed value, so key order and spacing do not matter, while a separate check pins its
 * two-space indentation.
 */
package com.welvatro.demo.settings;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.welvatro.demo.R;
import com.yuyh.jsonviewer.library.JsonRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJsonActivityTest {
    @Test
    public void showsTheJsonAsATreeAndCopiesItPretty() {
        // The sample holds a number, a nested object with an array and a string, and a null, one
        // of each row kind the tree shows.
        String json = "{\"a\":1,\"b\":{\"c\":[1,2],\"d\":\"x\"},\"n\":null}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsJsonActivity.class)
                .putExtra(SettingsJsonActivity.TITLE_EXTRA, "Metrics")
                .putExtra(SettingsJsonActivity.JSONSTR_EXTRA, json);
        SettingsJsonActivity activity = Robolectric.buildActivity(SettingsJsonActivity.class, intent).setup().get();
        assertEquals("Metrics json", activity.getTitle().toString());

        JsonRecyclerView tree = activity.findViewById(R.id.rv_json);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tree.getChildCount(); i++) {
            rows.add(((TextView) tree.getChildAt(i)).getText().toString());
        }
        // Rows are read from the laid-out children; each nesting level adds four spaces and every
        // closing bracket gets its own row.
        assertEquals(List.of("\"a\": 1", "\"b\": {", "    \"c\": [", "        1", "        2", "    ]",
                "    \"d\": \"x\"", "}", "\"n\": null"), rows);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_copy_current));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(copied));
        // The copy is pretty-printed with two spaces per level, unlike the four-space rows in the
        // tree.
        assertTrue(copied.contains("\n  \"b\": {"));
        // The toast uses copied_all_format with the activity title, which already carries the "
        // json" suffix.
        assertEquals(activity.getString(R.string.copied_all_format, "Metrics json"), ShadowToast.getTextOfLatestToast());
    }
}
