package com.lanvadex.v2.view.holder;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one list row, kept in the row's tag. */
public class UserHolder {
    public String jid;
    public ImageView profilePicture;
    public TextView name;
    public TextView subtitle;
}
