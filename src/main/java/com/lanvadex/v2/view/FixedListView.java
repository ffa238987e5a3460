package com.lanvadex.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

/**
 * A ListView that survives its adapter changing between a data change and the next layout (with
 * a header view this throws IndexOutOfBoundsException or IllegalStateException): the layout is
 * logged and skipped, and the next one draws the new data.
 */
public class FixedListView extends ListView {
    private static final String TAG = "FixedListView";

    public FixedListView(Context context) {
        super(context);
    }

    public FixedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (IndexOutOfBoundsException | IllegalStateException e) {
            Crashlytics.log(Log.INFO, TAG, "Layout skipped: " + e);
        }
    }
}
