// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry serves:
// a small left side menu laid over the activity's window. It holds the menu layout on the left,
// leaves the behind offset of the screen uncovered, and toggles between shown and hidden.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private int shadowWidth;
    private int shadowDrawable;
    private int behindOffset;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
        // A tap beside the menu closes it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /** Only a left menu exists here. */
    public void setMode(int mode) {
    }

    /** The menu opens from its toggle; there is no drag gesture here. */
    public void setTouchModeAbove(int mode) {
    }

    /** The menu is shown without fading. */
    public void setFadeEnabled(boolean enabled) {
    }

    public void setShadowWidth(int px) {
        shadowWidth = px;
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = resId;
    }

    public void setBehindOffset(int px) {
        behindOffset = px;
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        removeAllViews();
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        View menu = LayoutInflater.from(getContext()).inflate(layoutResId, row, false);
        menu.setClickable(true);
        row.addView(menu, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        View shadow = new View(getContext());
        if (shadowDrawable != 0) shadow.setBackgroundResource(shadowDrawable);
        row.addView(shadow, new LinearLayout.LayoutParams(shadowWidth, LayoutParams.MATCH_PARENT));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = Math.max(0, behindOffset - shadowWidth);
        addView(row, params);
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void toggle() {
        setVisibility(isMenuShowing() ? GONE : VISIBLE);
        if (isMenuShowing()) bringToFront();
    }

    public void toggle(boolean animate) {
        toggle();
    }
}
