/*
 * Saves the edited profile. doInBackground sends the first and last name plus any selected
 * department and role ids to the server. On a successful reply, onPostExecute writes the same
 * values into the locally stored MGProfile and closes the activity. The messaging id and phone go
 * only into the local profile; the request map never holds them. Failures leave the activity open
 * and show the server's error_message or the default error.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGEditProfileActivity;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.util.MGAsyncTask;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

/**
 * Updates and caches the user profile
 */

public class SaveProfileTask extends MGAsyncTask<String, Void, JSONObject> {
    @Inject protected RestCompatibility rest;

    private MGEditProfileActivity activity;

    private ProgressDialog pd;
    /**
     * Kept as fields because onPostExecute copies them into the local profile after the request
     * returns.
     */
    private String firstName;
    private String lastName;
    private String messagingId;
    private String phone;

    public SaveProfileTask(MGEditProfileActivity activity) {
        this.activity = activity;

        ((MGLanvadex)activity.getApplication()).inject(this);
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(activity, "", "Saving...");
    }

    @Override
    public JSONObject doInBackground(String... params) {
        // Parameter order is first name, last name, messaging id, phone, and all four are
        // required.
        firstName = params[0];
        lastName = params[1];
        messagingId = params[2];
        phone = params[3];
        Map<String, Object> args = new HashMap<>();
        args.put("first_name", firstName);
        args.put("last_name", lastName);
        // Unlike the names, department and role are added only when selected, and they are looked
        // up by name in the activity's id maps.
        if (activity.selectedDepartment != null)
            args.put("department_id", activity.departmentToIdMap.get(activity.selectedDepartment));
        if (activity.selectedRole != null)
            args.put("role_id", activity.roleToIdMap.get(activity.selectedRole));

        return rest.updateProfile(args);
    }

    @Override
    public void onPostExecute(@Nullable JSONObject jsonObj) {
        if (pd != null && pd.isShowing())
            pd.dismiss();

        String errorMessage = null;
        if (jsonObj != null) {
            if (rest.isSuccessful(jsonObj, activity)) {
                // Update database with new values
                MGProfile profile = MGDataManager.getProfile().orNull();
                // With no stored profile there is nothing to update locally, so the activity
                // closes without saving and without an error.
                if (profile == null) {
                    // We must be logged out or erased by now. Give up.
                    activity.finish();
                    return;
                }
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                if (activity.selectedDepartment != null)
                    profile.setDepartment(activity.selectedDepartment);
                if (activity.selectedRole != null)
                    profile.setRole(activity.selectedRole);
                // A null or empty messaging id or phone leaves the stored value unchanged; for
                // example, phone "" keeps the old number.
                if (messagingId != null && messagingId.length() > 0)
                    profile.setPager(messagingId);
                if (phone != null && phone.length() > 0)
                    profile.setPhone(phone);
                MGDataManager.updateProfile(profile);

                activity.finish();
                return;
            } else if (jsonObj.containsKey("error_message")) {
                errorMessage = (String) jsonObj.get("error_message");
            }
        }

        if (errorMessage == null)
            errorMessage = activity.getResources().getString(R.string.error_default);

        new AlertDialog.Builder(activity)
                .setMessage(errorMessage)
                .setPositiveButton(activity.getResources().getString(R.string.close), null).show();
    }
}
