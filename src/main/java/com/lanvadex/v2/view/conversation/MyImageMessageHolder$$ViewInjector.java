/*
 * Binds the five views of a MyImageMessageHolder by resource ID, then clears them again. inject
 * looks each ID up in source through the ButterKnife finder and casts the view to the field's
 * type; a missing view makes findRequiredView fail with a message naming the field. reset sets all
 * five fields back to null so the holder stops referencing the views.
 */
package com.lanvadex.v2.view.conversation;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvadex.v2.R;

public class MyImageMessageHolder$$ViewInjector<T extends com.lanvadex.v2.view.conversation.MyImageMessageHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted text only labels the field in the failure message when the ID is missing from
        // the layout.
        view = finder.findRequiredView(source, R.id.image_view, "field 'imageView'");
        target.imageView = finder.castView(view, R.id.image_view, "field 'imageView'");
        view = finder.findRequiredView(source, R.id.unsent, "field 'unsent'");
        target.unsent = finder.castView(view, R.id.unsent, "field 'unsent'");
        view = finder.findRequiredView(source, R.id.bubble, "field 'bubble'");
        target.bubble = finder.castView(view, R.id.bubble, "field 'bubble'");
        view = finder.findRequiredView(source, R.id.date, "field 'dateField'");
        target.dateField = finder.castView(view, R.id.date, "field 'dateField'");
        view = finder.findRequiredView(source, R.id.read_receipt, "field 'readReceipt'");
        target.readReceipt = finder.castView(view, R.id.read_receipt, "field 'readReceipt'");
    }

    /**
     * Drops the holder's references so the views can be released.
     */
    @Override public void reset(T target) {
        target.imageView = null;
        target.unsent = null;
        target.bubble = null;
        target.dateField = null;
        target.readReceipt = null;
    }
}
