/*
 * Builds user directory rows directly from MGUser fields rather than through the display helpers.
 * The name is shown as "Last, First", or whichever part exists, with " (Away)" appended and grey
 * text for away users. The subtitle is built from the role and department, with the role in bold.
 * The activity is taken from MGDirectoryFragment on each bind.
 */
package com.lanvadex.v2.view.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGImageManager;
import com.lanvadex.v2.view.MGDirectoryFragment;
import com.lanvadex.v2.view.holder.UserHolder;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/*
 * Deprecated adapter listing directory users.
 */
@Deprecated
public class UsersAdapter2 extends BaseAdapter {
    
    /**
     * Not null-checked; it supplies the activity and the resources on every bind.
     */
    private MGDirectoryFragment mgDirectoryFragment;
    
    protected List<String> userIds;
    
    public UsersAdapter2(MGDirectoryFragment mgDirectoryFragment,
                        List<String> userIds) {
        this.mgDirectoryFragment = mgDirectoryFragment;
        this.userIds = userIds;
    }
      
    @SuppressLint("NewApi")
    @Override
    public @Nullable View getView(int position, @Nullable View convertView, 
                                  ViewGroup parent) {
        // getActivity returns null while the fragment is detached, and inflating a new row then
        // fails.
        Activity context = mgDirectoryFragment.getActivity();
        
        UserHolder holder; 
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mg_directory_row, null);
            holder = new UserHolder(); 
            holder.profilePicture = (ImageView) convertView.findViewById(R.id.profile_picture);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(holder);
        }
        else {
            holder = (UserHolder) convertView.getTag();
        }

        // Unlike getItem, this throws for a position past the end.
        String jid = userIds.get(position);
        // A null or empty jid skips both branches and leaves the recycled row untouched.
        if (jid != null && jid.length() != 0) {
            MGUser user = MGDataManager.getUser(jid);
            if (user != null) {
                holder.jid = jid;
                String name, lastName = user.getLastName(), firstName = user.getFirstName();
                // First "Ann" with last "Lee" gives "Lee, Ann"; only a first name gives "Ann"; no
                // first name gives the last name as it is.
                if (firstName != null && firstName.length() != 0) {
                    if (lastName != null && lastName.length() != 0) {
                        name = lastName + ", " + firstName;
                    }
                    else {
                        name = firstName;
                    }
                }
                else {
                    name = lastName;
                }
                if (user.isAway()) {
                    // The suffix is added before setText, so away users show, for example, "Lee,
                    // Ann (Away)" in grey.
                    name += " (Away)";    
                    holder.name.setTextColor(mgDirectoryFragment.getResources().getColor(R.color.disabled_grey));
                }
                else {
                    holder.name.setTextColor(mgDirectoryFragment.getResources().getColor(android.R.color.black));
                }
                holder.name.setText(name);
                
                String role = user.getRole(), subtitle, department = user.getDepartment();
                // A null role or department counts as length 0, so null and empty are handled the
                // same way.
                int roleLen = role == null ? 0 : role.length(), departmentLen = department == null ? 0 : department.length();
                // Role "Nurse" with department "ICU" gives "Nurse ICU"; role alone gives "Nurse";
                // department alone gives "ICU"; neither gives the no-information string.
                if (roleLen == 0 && departmentLen == 0) {
                    subtitle = mgDirectoryFragment.getResources().getString(R.string.no_user_information);
                }
                else if (roleLen == 0) {
                    subtitle = department;
                }
                else if (departmentLen == 0) {
                    subtitle = role;
                }
                else {
                    subtitle = role + " " + department;
                }
                // Bolding is done only with a non-empty role, because the span ends at
                // role.length() and the subtitle then always starts with the role.
                if (roleLen > 0) {
                    Spannable wordToSpan = new SpannableString(subtitle);        
                    wordToSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, role.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);        
                    holder.subtitle.setText(wordToSpan);
                }
                else {
                    holder.subtitle.setText(subtitle);
                }
                MGImageManager.loadBitmap(user.getProfilePicture(), holder.profilePicture, MGImageManager.TYPE.MINI);
            }
            else {
                // An unknown user clears the recycled row.
                holder.jid = null;
                holder.name.setText(null);
                holder.subtitle.setText(null);
                MGImageManager.loadBitmap(null, holder.profilePicture, MGImageManager.TYPE.MINI);
            }
        }
        return convertView;
    }
    
    @Override
    public int getCount() {
        // A null list reports 0 rows.
        return userIds == null ? 0 : userIds.size();
    }
    @Override
    public @Nullable String getItem(int position) throws IndexOutOfBoundsException {
        // A position at or past the end yields null instead of an exception.
        return userIds != null && userIds.size() > position ? userIds.get(position) : null;
    }
    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        // The id is the position, so it is not stable across list changes.
        return position;
    }
}
