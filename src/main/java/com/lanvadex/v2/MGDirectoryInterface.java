/*
 * Declares a provider of user ids and an optional click handler for adapter rows.
 */
package com.lanvadex.v2;

import android.widget.AdapterView;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface MGDirectoryInterface
{
  List<String> getUserIds();

  /**
   * Null means rows get no click handling, so callers must check first.
   */
  @Nullable
  AdapterView.OnItemClickListener getRowClickListener();
}
