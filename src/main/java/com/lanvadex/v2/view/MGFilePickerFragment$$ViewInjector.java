/*
 * Butter Knife injector that binds three views of an MGFilePickerFragment into its fields and
 * sends list item clicks to its onSelectItem. reset clears those fields again.
 */
package com.lanvadex.v2.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.lanvadex.v2.R;

public class MGFilePickerFragment$$ViewInjector<T extends com.lanvadex.v2.view.MGFilePickerFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used in Butter Knife's error message if the required view is
    // missing from the layout.
    view = finder.findRequiredView(source, R.id.list, "field 'list' and method 'onSelectItem'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onSelectItem(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.pb = finder.castView(view, R.id.pb, "field 'pb'");
    view = finder.findRequiredView(source, R.id.empty, "field 'emptyText'");
    // The empty view is stored without a cast because the target field is declared as a plain
    // View.
    target.emptyText = view;
  }

  @Override public void reset(T target) {
    target.list = null;
    target.pb = null;
    target.emptyText = null;
  }
}
