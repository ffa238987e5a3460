/*
 * Lists files and folders for a picker, keyed by file id. Each id is resolved through the
 * containing MGFilePickerActivity's getFile, which returns an Optional BoxFile. That file is shown
 * with a folder or image icon and its name, and rows are recycled through a FileHolder tag.
 */
package com.lanvadex.v2.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.lanvadex.v2.MGFilePickerActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.view.MGFilePickerFragment;
import com.lanvadex.v2.view.holder.FileHolder;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class FilePickerAdapter extends BaseAdapter {
    
    /**
     * Not null-checked; getView asks it for the containing activity on every bind.
     */
    private MGFilePickerFragment mgFilePickerFragment;
    
    private List<String> fileIds;
    
    public FilePickerAdapter(MGFilePickerFragment mgFilePickerFragment,
                             List<String> fileIds) {
        this.mgFilePickerFragment = mgFilePickerFragment;
        this.fileIds = fileIds;
    }
    
    @Override
    public @Nullable View getView(int position, @Nullable View convertView, ViewGroup parent) { 
        // The containing activity is both the inflater's context and the source of file data, so a
        // null activity fails on the first bind.
        MGFilePickerActivity context = mgFilePickerFragment.getContainingActivity();
        
        FileHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mg_file_picker_row, null);
            holder = new FileHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }
        else {
            holder = (FileHolder) convertView.getTag();
        }
        
        // Unlike getItem, this throws for a position past the end.
        String fileId = fileIds.get(position);
        // A null or empty id, or a file the activity does not know, leaves the recycled row's
        // icon, name and fileId unchanged.
        if (fileId != null && fileId.length() != 0) {
            Optional<MGFilePickerActivity.BoxFile> maybeFile = context.getFile(fileId);
            if (maybeFile.isPresent()) {
                MGFilePickerActivity.BoxFile file = maybeFile.get();
                // Every type other than FOLDER gets the image icon.
                if (file.getType().equals(MGFilePickerActivity.FileType.FOLDER)) {
                    holder.icon.setImageResource(R.drawable.icon_folder);
                }
                else {
                    holder.icon.setImageResource(R.drawable.icon_image);
                }
                holder.name.setText(file.getName());
                // The id stored on the holder lets code that holds the row's tag find which file
                // the row shows.
                holder.fileId = fileId;
            }
        }
        
        return convertView;
    }
    
    @Override
    public int getCount() {
        return fileIds == null ? 0 : fileIds.size();
    }
    @Override
    public @Nullable String getItem(int position) throws IndexOutOfBoundsException {
        // A position at or past the end yields null rather than an exception.
        return fileIds.size() <= position ? null : fileIds.get(position);
    }
    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        // The id is the position, so it is not stable when fileIds changes.
        return position;
    }
}
