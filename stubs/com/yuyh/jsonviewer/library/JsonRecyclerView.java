/*
 * Stand-in for the JsonRecyclerView of the com.yuyh.jsonviewer JSON tree-view library, which no
 * registry here serves: just the members that SettingsJsonActivity calls. It shows the bound JSON
 * as a tree, one row per key and value, nested objects and arrays indented under their key, and a
 * two-finger pinch scales the rows' text when scaling is enabled.
 */
package com.yuyh.jsonviewer.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Flattens the bound JSON into one text row per line and shows the rows in a vertical list: nested
 * objects and arrays are indented four spaces per level between their brackets. Text that does not
 * parse as an object, a top-level array included, becomes one raw row, and getJSONObject then
 * gives null. With scaling on, a two-finger pinch scales the rows' text within 6 to 40 sp.
 */
public class JsonRecyclerView extends RecyclerView {
    private static final float TEXT_SIZE_SP = 14f;
    private static final String INDENT = "    ";

    private final List<String> mRows = new ArrayList<>();
    private JSONObject mJson;
    private boolean mScaleEnable;
    private float mTextSize = TEXT_SIZE_SP;
    private final ScaleGestureDetector mScaleDetector;

    public JsonRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new RowAdapter());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mTextSize = Math.max(6f, Math.min(40f, mTextSize * detector.getScaleFactor()));
                getAdapter().notifyDataSetChanged();
                return true;
            }
        });
    }

    public void bindJson(String json) {
        mRows.clear();
        try {
            mJson = new JSONObject(json);
            addObject(mJson, "");
        } catch (JSONException e) {
            mJson = null;
            mRows.add(String.valueOf(json));
        }
        getAdapter().notifyDataSetChanged();
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    public void setScaleEnable(boolean enable) {
        mScaleEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mScaleEnable && event.getPointerCount() > 1) {
            mScaleDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    private void addObject(JSONObject object, String indent) {
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            addValue("\"" + key + "\": ", object.opt(key), indent);
        }
    }

    private void addValue(String label, Object value, String indent) {
        if (value instanceof JSONObject) {
            mRows.add(indent + label + "{");
            addObject((JSONObject) value, indent + INDENT);
            mRows.add(indent + "}");
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            mRows.add(indent + label + "[");
            for (int i = 0; i < array.length(); i++) {
                addValue("", array.opt(i), indent + INDENT);
            }
            mRows.add(indent + "]");
        } else {
            mRows.add(indent + label + (value instanceof String ? JSONObject.quote((String) value) : value));
        }
    }

    private class RowAdapter extends Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            return new ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TextView text = (TextView) holder.itemView;
            text.setText(mRows.get(position));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }
    }
}
