/*
 * Shows Institution objects as rows with the name and location, and records each institution's id
 * in the row's InstitutionHolder tag. The inflater is created once from the constructor's context
 * and reused for every new row.
 */
package com.lanvadex.v2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvadex.v2.R;
import com.lanvadex.v2.object.Institution;
import com.lanvadex.v2.view.holder.InstitutionHolder;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstitutionAdapter extends BaseAdapter {
    
    private LayoutInflater inflater;
    /**
     * May be null; getCount then reports 0, so the list never asks for rows.
     */
    private List<Institution> data;
    
    public InstitutionAdapter(@NotNull Context context,
                              List<Institution> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }
    
    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Institution getItem(int position) throws IndexOutOfBoundsException {
        // There is no bounds guard, so a position out of range throws IndexOutOfBoundsException
        // from the list.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        return position;
    }

    @Override
    public @Nullable View getView(int position, @Nullable View convertView, ViewGroup parent) {
        // The item is read before the row is prepared, and all three holder fields are overwritten
        // on each bind, so a recycled row never keeps stale text or an old id.
        Institution institution = getItem(position);
        InstitutionHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mg_institution_row, null);
            holder = new InstitutionHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            convertView.setTag(holder);
        }
        else {
            holder = (InstitutionHolder) convertView.getTag();
        }
        
        holder.name.setText(institution.name);
        holder.location.setText(institution.location);
        // The id rides on the row's tag for code that reads it from a clicked view.
        holder.id = institution.id;

        return convertView;
    }

}
