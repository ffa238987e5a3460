package com.lanvadex.v2.view.holder;

import android.widget.TextView;

/** The views of one list row, kept in the row's tag. */
public class InstitutionHolder {
    public int id;
    public TextView name;
    public TextView location;
}
