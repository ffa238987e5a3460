/*
 * Binds the compose fragment's layout views to its fields and wires their events to its handler
 * methods through ButterKnife. inject looks up each required view by id in the given source, casts
 * it to the field's type and stores it on the target. It then attaches listeners that forward list
 * item clicks, touches on the search and message fields, and send clicks to the target's methods.
 * It must run once the layout exists, and reset clears the same nine fields so the target holds no
 * views afterwards.
 */
package com.lanvadex.v2.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanvadex.v2.R;

public class MGComposeFragment$$ViewInjector<T extends MGComposeFragment> implements ButterKnife.Injector<T> {
  /**
   * Each required lookup fails with a message built from its description text if the id is absent,
   * so every one of these views must exist in the layout passed as source.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list' and method 'onSelect'");
    target.list = (ListView) finder.castView(view, R.id.list, "field 'list'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        // All four item-click arguments pass straight through to onSelect, so it receives the row
        // view and its position unchanged.
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onSelect(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, R.id.topic, "field 'topicField'");
    target.topicField = (MGEditText) finder.castView(view, R.id.topic, "field 'topicField'");
    view = finder.findRequiredView(source, R.id.search, "field 'searchField' and method 'onTouchSearch'");
    target.searchField = (EditText) finder.castView(view, R.id.search, "field 'searchField'");
    // The listener returns whatever onTouchSearch returns, so a false result leaves the touch to
    // the EditText's own handling.
    view.setOnTouchListener(
      new View.OnTouchListener() {
          @Override public boolean onTouch(
          View p0,
          MotionEvent p1
        ) {
          return target.onTouchSearch(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.message, "field 'contentField' and method 'onTouch'");
    target.contentField = (EditText) finder.castView(view, R.id.message, "field 'contentField'");
    view.setOnTouchListener(
      new View.OnTouchListener() {
          @Override public boolean onTouch(
          View p0,
          MotionEvent p1
        ) {
          return target.onTouch(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.auto_complete, "field 'autoCompleteView'");
    target.autoCompleteView = (RelativeLayout) finder.castView(view, R.id.auto_complete, "field 'autoCompleteView'");
    view = finder.findRequiredView(source, R.id.recipients, "field 'recipients'");
    target.recipients = (LinearLayout) finder.castView(view, R.id.recipients, "field 'recipients'");
    view = finder.findRequiredView(source, R.id.top_header, "field 'recipientsHeader'");
    target.recipientsHeader = (TextView) finder.castView(view, R.id.top_header, "field 'recipientsHeader'");
    view = finder.findRequiredView(source, R.id.second_header, "field 'secondHeader'");
    target.secondHeader = (TextView) finder.castView(view, R.id.second_header, "field 'secondHeader'");
    view = finder.findRequiredView(source, R.id.send_button, "field 'sendButton' and method 'tryCompose'");
    target.sendButton = (Button) finder.castView(view, R.id.send_button, "field 'sendButton'");
    // DebouncingOnClickListener ignores extra clicks that arrive right after one is handled, so a
    // quick double tap on send reaches tryCompose once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.tryCompose(p0);
        }
      });
  }

  /**
   * Only the fields are cleared; the listeners attached in inject stay on the views.
   */
  @Override public void reset(T target) {
    target.list = null;
    target.topicField = null;
    target.searchField = null;
    target.contentField = null;
    target.autoCompleteView = null;
    target.recipients = null;
    target.recipientsHeader = null;
    target.secondHeader = null;
    target.sendButton = null;
  }
}
