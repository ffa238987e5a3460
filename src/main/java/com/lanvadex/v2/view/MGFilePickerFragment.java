/*
 * Lists the files supplied by MGFilePickerActivity and lets the user browse them. The list adapter
 * reads the activity's own list of file ids. When a folder is tapped, the list is swapped for a
 * progress bar and the activity is asked to go down into it. The activity's later call to refresh
 * redraws the list, shows or hides the empty text, and removes the spinner.
 */
package com.lanvadex.v2.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.google.common.base.Optional;
import com.lanvadex.v2.MGFilePickerActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.view.adapter.FilePickerAdapter;
import com.lanvadex.v2.view.holder.FileHolder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MGFilePickerFragment extends MGBaseFragment {

  private static final String TAG = "MGFilePickerFragment";

  @InjectView(R.id.list)
  ListView list;
  @InjectView(R.id.pb)
  ProgressBar pb;
  @InjectView(R.id.empty)
  View emptyText;

  @OnItemClick(R.id.list)
  void onSelectItem(AdapterView<?> parent, @NotNull View v, int position, long id) {
    // The row's tag holds its FileHolder, which carries the file id used to look the file up in
    // the activity. If the id is unknown, the tap does nothing.
    FileHolder holder = (FileHolder) v.getTag();
    MGFilePickerActivity context = getContainingActivity();
    Optional<MGFilePickerActivity.BoxFile> optionalFile = context.getFile(holder.fileId);
    if (optionalFile.isPresent()) {
      MGFilePickerActivity.BoxFile file = optionalFile.get();
      if (file.getType().equals(MGFilePickerActivity.FileType.FOLDER)) {
        emptyText.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);
        context.goDown(file.getId());
      } else {
        context.startImageViewActivity(holder.fileId);
      }
    }
  }

  @Override
  @NotNull
  protected String getLabel() {
    return TAG;
  }

  @Override
  public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.mg_file_picker, null);
    ButterKnife.inject(this, view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the injected views so that a refresh after the view is gone is caught by the null
    // checks below.
    ButterKnife.reset(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    List<String> fileIds = getContainingActivity().getAdapterList();
    // The adapter shares the activity's id list, so changes the activity makes to it show up after
    // notifyDataSetChanged.
    list.setAdapter(new FilePickerAdapter(this, fileIds));

    getContainingActivity().refresh();
  }

  @Override
  public void refresh() {
    // The view or adapter may not exist yet or may already be released when the activity calls
    // this, so both are checked first.
    if (list != null) {
      FilePickerAdapter adapter = (FilePickerAdapter) list.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
        pb.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        if (adapter.getCount() > 0) {
          emptyText.setVisibility(View.GONE);
        } else {
          emptyText.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  public void resetView() {
    list.setVisibility(View.GONE);
    pb.setVisibility(View.VISIBLE);
  }

  @NotNull
  public MGFilePickerActivity getContainingActivity() {
    return (MGFilePickerActivity) getActivity();
  }
}
