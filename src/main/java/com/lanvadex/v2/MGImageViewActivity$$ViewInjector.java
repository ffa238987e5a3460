/*
 * Binds the activity's progress bar and zoomable image view from its inflated layout into their
 * fields through ButterKnife's finder, failing if either view is missing. reset nulls both fields
 * so the activity no longer holds the views.
 */
package com.lanvadex.v2;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class MGImageViewActivity$$ViewInjector<T extends MGImageViewActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.progress_bar, "field 'pb'");
        target.pb = (ProgressBar) finder.castView(view, R.id.progress_bar, "field 'pb'");
        view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
        target.imageView = (ImageViewTouch) finder.castView(view, R.id.image, "field 'imageView'");
    }

    @Override public void reset(T target) {
        target.pb = null;
        target.imageView = null;
    }
}
