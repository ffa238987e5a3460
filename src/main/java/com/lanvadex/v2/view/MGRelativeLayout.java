/*
 * Reports to a listener when it is measured at a smaller height than it currently has, for example
 * when something pushes the layout up.
 */
package com.lanvadex.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import org.jetbrains.annotations.NotNull;

public class MGRelativeLayout extends RelativeLayout {

  private OnLayoutChangeListener layoutChangeListener;

  public MGRelativeLayout(@NotNull Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    // On the first measure getHeight() is 0, so no push-up is reported. A later measure proposing
    // 700 while the height is 1200 triggers the listener.
    int actualHeight = getHeight();

    if (actualHeight > proposedHeight) {
      // There is no null check, so the listener must be set before any shrinking measure occurs.
      layoutChangeListener.onLayoutPushUp();
    }
  }

  public void setLayoutChangeListener(OnLayoutChangeListener layoutChangeListener) {
    this.layoutChangeListener = layoutChangeListener;
  }

  public static interface OnLayoutChangeListener {
    public void onLayoutPushUp();
  }
}
