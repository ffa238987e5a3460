/*
 * Registers a new account from the welcome screen. A progress dialog goes up first, doInBackground
 * gathers the form state held on MGWelcomeActivity into a parameter map and calls rest.register,
 * and onPostExecute dismisses the dialog and acts on the JSON reply. The email is kept in a field
 * between those steps so a successful reply can prefill the login form. On success a second,
 * anonymous task clears the files in the app directory.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

/**
 * Asynchronously attempt to register a new account
 */

public class RegisterTask extends MGAsyncTask<String, Void, JSONObject> {

    private static final String TAG = "RegisterTask";

    @Inject protected RestCompatibility rest;

    /**
     * Source of the form state (names, institution, selected department and role, photo file) and
     * owner of every dialog and toast.
     */
    private MGWelcomeActivity activity;

    private ProgressDialog pd;
    private String email;

    public RegisterTask(MGWelcomeActivity activity) {
        this.activity = activity;

        ((MGLanvadex)activity.getApplication()).inject(this);
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(activity, "", "Registering...");
    }

    @Override
    public JSONObject doInBackground(String... params) {
        // Expects email then password; with fewer than two params this throws
        // ArrayIndexOutOfBoundsException.
        email = params[0];
        String password = params[1];

        // Get department id and role id (if any)
        String departmentId = null;
        // A department is sent only when one is selected and the map knows it; a name missing from
        // the map leaves departmentId null, and the key is omitted rather than sent empty.
        if (activity.selectedDepartment != null && activity.departmentToIdMap.containsKey(activity.selectedDepartment)) {
            departmentId = activity.departmentToIdMap.get(activity.selectedDepartment);
        }

        String roleId = null;
        if (activity.selectedRole != null && activity.roleToIdMap.containsKey(activity.selectedRole)) {
            roleId = activity.roleToIdMap.get(activity.selectedRole);
        }

        //create request parameters
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("first_name", activity.firstName);
        paramsMap.put("last_name", activity.lastName);
        paramsMap.put("email", email);
        paramsMap.put("password", password);
        // The institution id is sent as a string, so 42 becomes "42".
        paramsMap.put("institution_id", Integer.toString(activity.institutionId));
        if (departmentId != null) {
            paramsMap.put("department_id", departmentId);
        }
        if (roleId != null) {
            paramsMap.put("role_id", roleId);
        }

        // A photo that cannot be read only logs the stack trace, and registration goes ahead
        // without the image key.
        byte[] image = null;
        if (activity.fileName != null) {
            try {
                image = MGDataManager.getByteArrayFromDisk(activity.fileName);
            } catch (IOException e) {
                MGWelcomeActivity.printStackTrace(e);
            }
            if (image != null) {
                paramsMap.put("image", image);
            }
        }

        return rest.register(paramsMap);
    }
    
    private void errorMessage(String alert) {
        new AlertDialog.Builder(activity)
        .setMessage(alert)
        .setPositiveButton(activity.getResources().getString(R.string.close), null)
        .show();
    }

    @Override
    protected void onPostExecute(@Nullable JSONObject result) {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        // Branch order matters. A null reply shows the default error, and an error_message is
        // shown even if success is also present. A reply with success false and no error_message
        // falls to the last branch and is only logged, with no dialog.
        if (result == null) {
            errorMessage(activity.getResources().getString(R.string.error_default));
        }else if (result.containsKey("error_message")){
            errorMessage((String) result.get("error_message"));
        } else if (result.containsKey("success") && (boolean) result.get("success")) {
            // Move to the login view
            activity.getView().goToPage(0);

            // Pre-fill login form with email used to register
            activity.getView().setEmail(email);

            // Notify user
            activity.getView().showToast(activity.getResources().getString(R.string.registration_success));

            // Wipe out all the files in the app directory
            new MGAsyncTask<Void, Void, Void>() {
                @Override
                @Nullable
                public Void doInBackground(Void... params) {
                    // Deletes only the direct entries of the app directory; File.delete fails on a
                    // non-empty subdirectory, and each failure is logged instead of stopping the
                    // loop.
                    File dir = new File(MGLanvadex.getPath());
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        // listFiles returns null when the path is not a readable directory, so
                        // that case and an empty listing are both skipped.
                        if (files != null && files.length != 0) {
                            for (File f : files) {
                                if (!f.delete()) {
                                    // Just make a note of the failure
                                    Crashlytics.log(Log.INFO, TAG, "Failed to delete " + f.getPath());
                                }
                            }
                        }
                    }
                    return null;
                }
            }.customExecute();
        } else {
            // Unexpected response
            Crashlytics.log(Log.INFO, TAG, "Unknown response " + result.toString());
        }
    }
}
