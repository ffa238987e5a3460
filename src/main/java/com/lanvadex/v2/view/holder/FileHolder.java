package com.lanvadex.v2.view.holder;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one list row, kept in the row's tag. */
public class FileHolder {
    public String fileId;
    public ImageView icon;
    public TextView name;
}
