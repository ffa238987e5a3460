package com.lanvadex.v2.view.adapter;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvadex.v2.MGComposeActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGImageManager;
import com.lanvadex.v2.view.MGComposeFragment;
import com.lanvadex.v2.view.holder.UserHolder;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UsersAdapter3 extends BaseAdapter {
	/** Fragment containing this adapter */
	private MGComposeFragment mgComposeFragment;

	/** Weak reference to context*/
	private WeakReference<MGComposeActivity>	contextRef;

	/** List of user IDs of contacts */
	private List<String> userIds;

	/**
	 * Creates an instance of UsersAdapter3
	 * Takes in containing fragment as parameter
	 * @param composeFragment Fragment containing this adapter
	 */
	public UsersAdapter3(MGComposeFragment composeFragment) {
		mgComposeFragment	= composeFragment;
		MGComposeActivity composeActivity	= composeFragment.getContainingActivity();
		// The activity is held weakly; getView asks the fragment for it again if this reference
		// has been cleared.
		contextRef	= new WeakReference<>(composeActivity);
		// getCount, getItem and getView all read this list, fetched once from the activity when
		// the adapter is built.
		userIds	= composeActivity.getUserIds();
	}

	/**
	 * Gets the view to be represented on the screen for a particular position
	 * @param position Position in list to retrieve
	 * @param convertView Reusable view
	 * @param parent Parent ViewGroup of this View
	 * @return View of item at particular position or a filler View if data is not ready
	 */
	@Override
	@SuppressLint("NewApi")
	@Nullable
	public View getView(int position, @Nullable View convertView, ViewGroup parent) {
		MGComposeActivity	context	= contextRef.get();
		if (context == null)
			context	= mgComposeFragment.getContainingActivity();

		UserHolder holder;
		if(convertView == null) {
			// With a null parent the root view's layout parameters from the XML are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.mg_directory_row, null);

			holder = new UserHolder();
			holder.profilePicture = (ImageView) convertView.findViewById(R.id.profile_picture);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			// The holder is stored as the tag so that recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (UserHolder) convertView.getTag();
		}

		String	jid	= userIds.get(position);
		// Update and populate our ViewHolder
		MGUser user = jid == null || jid.length() == 0 ? null : MGDataManager.getUser(jid);
		// A null or empty ID, an unknown user or a logged-out session clears the row, so a
		// recycled row shows no earlier user.
		if (user == null || !MGDataManager.isLoggedIn()) {
			holder.jid = null;
			holder.name.setText(null);
			holder.subtitle.setText(null);
			MGImageManager.loadBitmap(null, holder.profilePicture, MGImageManager.TYPE.MINI);
			return convertView;
		}

		holder.jid = jid;

		String	name	= null;
		String lastName	= user.getLastName();
		String firstName = user.getFirstName();

		// Example: first "Jane", last "Smith" gives "Smith, Jane". With no first name only the
		// last name is used.
		if (firstName == null || firstName.length() == 0)
			name	= lastName;
		else if (lastName == null || lastName.length() == 0)
			name	= firstName;
		else
			name	= lastName + ", " + firstName;

		// Both branches set the colour because a recycled row may carry grey from an away user.
		if (user.isAway()) {
			name += " (Away)";
			holder.name.setTextColor(mgComposeFragment.getResources().getColor(R.color.disabled_grey));
		} else {
			holder.name.setTextColor(mgComposeFragment.getResources().getColor(android.R.color.black));
		}
		holder.name.setText(name);

		String role = user.getRole();
		String department = user.getDepartment();
		int	roleLength	= role != null ? role.length() : 0;
		// Example: role "RN" and department "ICU" give "RN ICU" with "RN" in bold. With neither,
		// the no-information string is shown.
		if (roleLength == 0 && (department == null || department.length() == 0)) {
			name	= mgComposeFragment.getResources().getString(R.string.no_user_information);
		} else if (roleLength == 0) {
			name	= department;
		} else if (department == null || department.length() == 0) {
			name	= role;
		} else {
			name	= role + " " + department;
		}

		if (roleLength > 0) {
			Spannable wordToSpan = new SpannableString(name);
			// The text starts with the role whenever the role is non-empty, so the bold span
			// covers exactly the role.
			wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, role.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.subtitle.setText(wordToSpan);
		} else {
			holder.subtitle.setText(name);
		}

		MGImageManager.loadBitmap(user.getProfilePicture(), holder.profilePicture, MGImageManager.TYPE.MINI);

		return convertView;
	}

	/**
	 * Get number of Views contained in the Adapter
	 * @return Number of Views
	 */
	@Override
	public int getCount() {
		// A null list counts as empty.
		return userIds == null ? 0 : userIds.size();
	}

	/**
	 * Get a user ID at a particular position
	 * @return User ID at the given position, or null if out of range
	 */
	@Override
	@Nullable
	public String getItem(int position) throws IndexOutOfBoundsException {
		// Positions past the end return null. Negative positions still throw from List.get.
		return userIds.size() <= position ? null : userIds.get(position);
	}

	/**
	 * Get item ID of a particular index (returns its position in the list)
	 * @param position Position in the list
	 * @return ID of the current item (Position of item in list)
	 */
	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException {
		// IDs are list positions, so they are not stable when the list changes.
		return position;
	}
}
