/*
 * Binds the conversation layout's views to the fragment's fields and wires five of its buttons to
 * the fragment's click methods. inject looks up each of the ten views by id in source, casts it to
 * the field's type and stores it on target. The send, more, camera, import and box views also get
 * a click listener that forwards the clicked view to the matching fragment method. reset undoes
 * only the field half by nulling all ten fields, so inject must run before any code reads the
 * fields, and reset runs once the views are discarded.
 */
package com.lanvadex.v2.view.conversation;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanvadex.v2.R;
import com.lanvadex.v2.view.FixedListView;

public class MGConversationFragment$$ViewInjector<T extends MGConversationFragment> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required, so a layout lacking any of these ids makes the lookup throw instead
   * of leaving a field null; the string argument only names the field or method for that error.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'listView'");
    target.listView = finder.castView(view, R.id.list_view, "field 'listView'");
    view = finder.findRequiredView(source, R.id.content, "field 'contentField'");
    target.contentField = finder.castView(view, R.id.content, "field 'contentField'");
    view = finder.findRequiredView(source, R.id.send, "field 'sendButton' and method 'onSend'");
    target.sendButton = finder.castView(view, R.id.send, "field 'sendButton'");
    // DebouncingOnClickListener drops further clicks until a re-enable it posts to the view has
    // run, so a quick double tap on send calls onSend once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSend(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.more, "field 'moreButton' and method 'onToggle'");
    target.moreButton = finder.castView(view, R.id.more, "field 'moreButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onToggle(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.away_list, "field 'awayList'");
    target.awayList = finder.castView(view, R.id.away_list, "field 'awayList'");
    view = finder.findRequiredView(source, R.id.more_bar, "field 'moreBar'");
    target.moreBar = finder.castView(view, R.id.more_bar, "field 'moreBar'");
    view = finder.findRequiredView(source, R.id.shadow, "field 'shadow'");
    target.shadow = finder.castView(view, R.id.shadow, "field 'shadow'");
    view = finder.findRequiredView(source, R.id.new_image_button, "field 'cameraButton' and method 'onCameraClick'");
    target.cameraButton = finder.castView(view, R.id.new_image_button, "field 'cameraButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCameraClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.import_image_button, "field 'importButton' and method 'onImportClick'");
    target.importButton = finder.castView(view, R.id.import_image_button, "field 'importButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onImportClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.box_image_button, "field 'boxButton' and method 'onBoxClick'");
    target.boxButton = finder.castView(view, R.id.box_image_button, "field 'boxButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBoxClick(p0);
        }
      });
  }

  /**
   * Reached through ButterKnife.reset in the fragment's onDestroyView; afterwards every field here
   * is null, which is why the fragment's delayed tasks test listView for null before using it.
   */
  @Override public void reset(T target) {
    target.listView = null;
    target.contentField = null;
    target.sendButton = null;
    target.moreButton = null;
    target.awayList = null;
    target.moreBar = null;
    target.shadow = null;
    target.cameraButton = null;
    target.importButton = null;
    target.boxButton = null;
  }
}
