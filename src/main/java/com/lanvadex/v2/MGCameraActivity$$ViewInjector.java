/*
 * Binds seven views of MGCameraActivity's layout by id into its fields, casting each to the
 * field's widget type. It also attaches click listeners that forward the back, done, snap and
 * retake buttons to the activity's handler methods. inject must run after the layout is set, since
 * each lookup searches the given source. reset nulls the same seven fields so the activity stops
 * holding its views.
 */
package com.lanvadex.v2;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MGCameraActivity$$ViewInjector<T extends com.lanvadex.v2.MGCameraActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text only labels the field in the error raised when a required view is missing
    // from the source.
    view = finder.findRequiredView(source, R.id.preview, "field 'preview'");
    target.preview = (android.view.SurfaceView) finder.castView(view, R.id.preview, "field 'preview'");
    view = finder.findRequiredView(source, R.id.back_button, "field 'back' and method 'onClickBack'");
    target.back = (android.widget.ImageButton) finder.castView(view, R.id.back_button, "field 'back'");
    // Each listener captures target and forwards the clicked view to its handler. As a
    // DebouncingOnClickListener, it ignores a rapid repeat click instead of calling the handler
    // twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickBack(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.done_button, "field 'done' and method 'onClickDone'");
    target.done = (android.widget.ImageButton) finder.castView(view, R.id.done_button, "field 'done'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickDone(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.flash_button, "field 'flash'");
    target.flash = (android.widget.ImageButton) finder.castView(view, R.id.flash_button, "field 'flash'");
    view = finder.findRequiredView(source, R.id.flip_button, "field 'flip'");
    target.flip = (android.widget.ImageButton) finder.castView(view, R.id.flip_button, "field 'flip'");
    view = finder.findRequiredView(source, R.id.snap_button, "field 'snap' and method 'clickSnap'");
    target.snap = (android.widget.ImageButton) finder.castView(view, R.id.snap_button, "field 'snap'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.clickSnap(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.retake, "field 'retake' and method 'clickRetake'");
    target.retake = (android.widget.Button) finder.castView(view, R.id.retake, "field 'retake'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.clickRetake(p0);
        }
      });
  }

  /**
   * Clears exactly the fields inject set. Listeners remain attached to the views themselves.
   */
  @Override public void reset(T target) {
    target.preview = null;
    target.back = null;
    target.done = null;
    target.flash = null;
    target.flip = null;
    target.snap = null;
    target.retake = null;
  }
}
