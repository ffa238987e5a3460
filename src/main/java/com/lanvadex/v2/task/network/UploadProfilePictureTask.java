/*
 * Uploads a new profile picture from the file path given as the only parameter, behind a progress
 * dialog, using the RestCompatibility passed to the constructor. onPostExecute chooses between an
 * error dialog and success. On success it stores the returned picture URL in the local profile,
 * shows a toast and refreshes the activity's view, or closes the activity if no profile is stored.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGEditProfileActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.util.MGAsyncTask;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

/**
 * Updates the user's profile picture
 */

public class UploadProfilePictureTask extends MGAsyncTask<String, Void, JSONObject> {
    private static final String TAG = "UploadProfilePicture";

    private RestCompatibility rest;

    private MGEditProfileActivity activity;

    private ProgressDialog pd;

    public UploadProfilePictureTask(MGEditProfileActivity activity, RestCompatibility rest) {
        this.activity = activity;
        this.rest = rest;
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(activity, "", "Uploading Image...");
    }

    @Override
    public JSONObject doInBackground(String... params) {
        String filePath = params[0];
        Log.d(TAG, "Uploading profile picture " + filePath);
        return rest.uploadProfilePicture(filePath);
    }

    @Override
    public void onPostExecute(@Nullable JSONObject jsonObj) {
        if (pd != null && pd.isShowing())
            pd.dismiss();

        // Error precedence: a null reply and an unsuccessful reply get the default message, while
        // error_message wins even if isSuccessful would have accepted the reply. A null
        // errorMessage afterwards means success.
        String errorMessage = null;
        if (jsonObj == null) {
            errorMessage = activity.getResources().getString(R.string.error_default);
        } else if (jsonObj.containsKey("error_message")) {
            errorMessage = (String) jsonObj.get("error_message");
        } else if (!rest.isSuccessful(jsonObj, activity)) {
            errorMessage = activity.getResources().getString(R.string.error_default);
            Log.d(TAG, "Unknown response that doesn't");
        }
        if (errorMessage != null) {
            // Failure - tell user to try again
            new AlertDialog.Builder(activity)
                    .setMessage(errorMessage)
                    .setPositiveButton(activity.getResources().getString(R.string.close), null).show();
        } else {
            // Update profile picture URL in database
            Optional<MGProfile> optionalProfile = MGDataManager.getProfile();
            // With no stored profile there is nowhere to save the URL, so the activity closes
            // without the success toast.
            if (!optionalProfile.isPresent()) {
                // Logged out or appdata erased by now.
                Log.d(TAG, "User is logged out or erased by now. Quitting activity.");
                activity.finish();
            } else {
                MGProfile profile = optionalProfile.get();
                // The new URL comes from the reply's profile_picture_url key, and get returns null
                // when that key is absent.
                profile.setProfilePicture((String) jsonObj.get("profile_picture_url"));
                MGDataManager.updateProfile(profile);

                // The file has been successfully uploaded
                Toast.makeText(activity, "Your picture has been uploaded successfully", Toast.LENGTH_LONG).show();
                activity.getView().refresh();
            }
        }
    }
}
