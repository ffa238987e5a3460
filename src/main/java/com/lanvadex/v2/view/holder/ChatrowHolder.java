package com.lanvadex.v2.view.holder;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one list row, kept in the row's tag. */
public class ChatrowHolder {
    public String chatId;
    public TextView nameField;
    public TextView subtitleField;
    public TextView timeField;
    public ImageView thumb;
}
