/*
 * A generic ArrayAdapter that shows each item as a single line of text produced by the caller's
 * getName function. The layout and text view are fixed in the constructor to the department role
 * row, and textViewResourceId goes only to the ArrayAdapter superclass. Each bind is logged
 * through Crashlytics.
 */
package com.lanvadex.v2.view.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Function;
import com.lanvadex.v2.R;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Adapter to display a list of names 
 */
public class NameAdapter<T> extends ArrayAdapter<T> {
    private static final String TAG = "NameAdapter"; 
    
    /* Function which extracts the name associated with the data structure */
    private Function<T, String> getName; 
    
    /**
     * Set once in the constructor to the department role layout and its department_field view,
     * whatever textViewResourceId was passed.
     */
    private int layoutResource, viewResource; 
    
    public NameAdapter(@NotNull Context context, 
                       int textViewResourceId, 
                       List<T> objects,
                       Function<T, String> getName) {
        // ArrayAdapter holds the objects list, and getItem reads from it.
        super(context, textViewResourceId, objects);
        
        this.getName = getName; 
        this.layoutResource = R.layout.mg_department_role_row;
        this.viewResource = R.id.department_field; 
    }
    
    @Override
    public @Nullable View getView(int position, @Nullable View convertView, ViewGroup parent) {
        T t = getItem(position);
        // A null item is only logged; it is still passed to getName, which must accept null.
        if (t == null) {
            Crashlytics.log(Log.INFO, "NameAdapter", "t is null"); 
        }
        
        if (convertView == null) {
            // Inflating against parent without attaching keeps the parent's layout parameters on
            // the row.
            convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false); 
        }
        // Java assertions run only when enabled, so without them a missing view surfaces as an
        // exception on the first call made on it.
        assert convertView != null; 

        TextView nameView = (TextView) convertView.findViewById(viewResource);
        assert nameView != null; 

        String newName = getName.apply(t);
        assert newName != null; 
        
        // This logs once per bind, so scrolling a long list writes one entry per row shown.
        Crashlytics.log(Log.INFO, "NameAdapter", "Setting name to: " + newName);
        nameView.setText(newName);
        
        return convertView; 
    }
}
