/*
 * Shows user rows for a screen where users can be picked. It reuses UsersAdapter's contextRef and
 * userIds but overrides getView. Names are shown last name first, the role at the start of the
 * subtitle is bold, and the background turns orange when the hosting activity reports the user as
 * selected. The activity comes from the weak reference, or from the fragment when that reference
 * is cleared, and it must be an MGReturnUsersActivity for the selection check.
 */
package com.lanvadex.v2.view.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.lanvadex.v2.MGBaseActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGReturnUsersActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGImageManager;
import com.lanvadex.v2.view.MGUserListFragment;
import com.lanvadex.v2.view.holder.UserHolder;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CustomAdapter extends UsersAdapter {
    
    /**
     * A separate copy is kept because UsersAdapter's field of the same name is private.
     */
    private MGUserListFragment mgUserListFragment;
    
    public CustomAdapter(MGUserListFragment mgUserListFragment,
                         MGBaseActivity context,
                         List<String> userIds) {
        super(mgUserListFragment, context, userIds);
        
        this.mgUserListFragment = mgUserListFragment;
    }
    
    @Override
    public @Nullable View getView(int position, @Nullable View convertView, 
                                  ViewGroup parent) {
        // The weak reference may have been cleared, in which case the fragment's containing
        // activity is used.
        MGBaseActivity context = contextRef.get();
        if (context == null) {
            context = mgUserListFragment.getContainingActivity();
        }
        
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
        if (!Strings.isNullOrEmpty(jid)) {
            MGUser user = MGDataManager.getUser(jid);
            // An unknown user, or any user while logged out, leaves the recycled row's previous
            // content in place, including its jid and background.
            if (user != null && MGDataManager.isLoggedIn()) {
                holder.jid = jid;
                holder.name.setText(user.getDisplayNameLastNameFirst());
                
                String subtitle = user.roleSubtitle(mgUserListFragment.getResources().getString(R.string.no_user_information));
                if (user.hasRole()) {
                    Spannable wordToSpan = new SpannableString(subtitle);        
                    // The first getRole().length() characters are bolded, so the subtitle must
                    // start with the role; for example, role "Nurse" with subtitle "Nurse
                    // Cardiology" bolds "Nurse". With INCLUSIVE_EXCLUSIVE, text inserted at the
                    // start joins the span and text inserted at the end does not.
                    wordToSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, user.getRole().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.subtitle.setText(wordToSpan);
                }
                else {
                    holder.subtitle.setText(subtitle);
                }

                MGImageManager.loadBitmap(user.getProfilePicture(), holder.profilePicture, MGImageManager.TYPE.MINI);
                // The cast throws ClassCastException for any other activity type. The background
                // is set in both branches so a recycled row does not keep the orange highlight.
                if (((MGReturnUsersActivity) context).isSelected(jid)) {
                    convertView.setBackgroundColor(mgUserListFragment.getResources().getColor(R.color.orange));
                }
                else {
                    convertView.setBackgroundColor(mgUserListFragment.getResources().getColor(android.R.color.transparent));
                }
            }
        }
        return convertView;
    }
}
