/*
 * Supplies user directory rows keyed by user id (jid). getView takes the activity from a weak
 * reference, or from the fragment's containing activity when that reference is cleared, and reuses
 * row views through a UserHolder tag. It fills the name, the away colour, a role subtitle and the
 * profile picture from MGDataManager. CustomAdapter extends this class and uses the protected
 * contextRef and userIds.
 */
package com.lanvadex.v2.view.adapter;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanvadex.v2.MGBaseActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGImageManager;
import com.lanvadex.v2.view.MGUserListFragment;
import com.lanvadex.v2.view.holder.UserHolder;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UsersAdapter extends BaseAdapter {
    
    private MGUserListFragment mgUserListFragment;
    
    /**
     * A weak reference does not keep the activity reachable; once it is cleared, getView falls
     * back to the fragment.
     */
    protected WeakReference<MGBaseActivity> contextRef;
    /**
     * May be null for getCount and getItem, but getView indexes it directly.
     */
    protected List<String> userIds;
    
    public UsersAdapter(MGUserListFragment mgUserListFragment,
                        MGBaseActivity context,
                        List<String> userIds) {
        // getView depends on the fragment for resources and as the fallback activity, so null is
        // rejected here.
        Preconditions.checkNotNull(mgUserListFragment);
        this.mgUserListFragment = mgUserListFragment;
        
        this.contextRef = new WeakReference<MGBaseActivity>(context);
        this.userIds = userIds;
    }
      
    @SuppressLint("NewApi")
    @Override
    public @Nullable View getView(int position, @Nullable View convertView, 
                                  ViewGroup parent) {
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
        // A null or empty jid skips both branches and leaves the recycled row untouched.
        if (!Strings.isNullOrEmpty(jid)) {
            MGUser user = MGDataManager.getUser(jid);
            // Unknown users, or any user while logged out, clear the recycled row.
            if (user != null && MGDataManager.isLoggedIn()) {
                holder.jid = jid;
                String name = user.displayNameAway();
                // The colour is set for away and present users alike, so a recycled row does not
                // keep the grey.
                holder.name.setTextColor(mgUserListFragment.getResources().getColor(user.isAway() ? R.color.disabled_grey : android.R.color.black));
                holder.name.setText(name);
                
                // The no-information string is passed to roleSubtitle for it to use when the user
                // has nothing to show.
                String subtitle = user.roleSubtitle(mgUserListFragment.getResources().getString(R.string.no_user_information));
                if (user.hasRole()) {
                    Spannable wordToSpan = new SpannableString(subtitle);        
                    // The bold span covers the first role-length characters, so roleSubtitle's
                    // text has to begin with the role.
                    wordToSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, user.getRole().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);        
                    holder.subtitle.setText(wordToSpan);
                }
                else {
                    holder.subtitle.setText(subtitle);
                }
                MGImageManager.loadBitmap(user.getProfilePicture(), holder.profilePicture, MGImageManager.TYPE.MINI);
            }
            else {
                // Clearing jid means code reading the tag sees no user for this row.
                holder.jid = null;
                holder.name.setText(null);
                holder.subtitle.setText(null);
                // A null url goes through the same MGImageManager call as a normal bind, so the
                // previous picture is handled on that path.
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
        // The id is the position and changes when userIds shifts.
        return position;
    }
}
