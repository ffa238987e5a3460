/*
 * Signs in on a background thread. The REST login result becomes an MGProfile stored through
 * MGDataManager. On the main thread, a success records the email for the next login and for crash
 * reports, and the welcome screen opens the main screen. As a NetworkTask it does not run at all
 * while offline. A missing token or jid, or a Retrofit or REST exception, yields null and a login
 * error dialog. Arguments are the email, then the password.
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
import com.lanvadex.v2.exceptions.RestException;
import com.lanvadex.v2.object.LoginResult;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.preferences.PreferencesAccess;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.util.MGDateUtils;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

import retrofit.RetrofitError;

/**
 * Signs in with email and password. On success the profile is stored and the main screen opens;
 * otherwise the reason is shown and the welcome screen stays.
 */
public class LoginTask extends NetworkTask<String, Void, LoginResult> {
    private static final String TAG = "LoginTask";

    @Inject protected RestClient rest;
    @Inject protected PreferencesAccess preferences;

    private MGWelcomeActivity activity;
    private ProgressDialog pd;
    /**
     * Set in doInBackground from the first argument and read in onPostExecute.
     */
    private String email;

    public LoginTask(MGWelcomeActivity activity) {
        this.activity = activity;
        ((MGLanvadex) activity.getApplication()).inject(this);
    }

    @Override
    protected void onPreExecute() {
        pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading));
    }

    @Nullable
    @Override
    protected LoginResult doInBackground(String... args) {
        email = args[0];
        try {
            LoginResult result = rest.login(email, args[1]);
            // Without both token and jid nothing is stored, and null leads to the login error
            // dialog.
            if (result.token == null || result.jid == null) return null;

            // The server's email is preferred; the typed one is used only when the server sends
            // none.
            MGProfile profile = new MGProfile(result.email != null ? result.email : email);
            profile.setJid(result.jid);
            profile.setToken(result.token);
            profile.setFirstName(result.firstName);
            profile.setLastName(result.lastName);
            profile.setRole(result.role);
            profile.setDepartment(result.department);
            profile.setPhone(result.phoneNumber);
            profile.setProfilePicture(result.profilePicture);
            // The server's availableAfter string is turned into milliseconds by
            // MGDateUtils.erlangStringToMillis.
            profile.setAvailableAfter(MGDateUtils.erlangStringToMillis(result.availableAfter));
            MGDataManager.updateProfile(profile);
            return result;
        } catch (RetrofitError | RestException e) {
            MGLanvadex.printStackTrace(e, TAG);
            return null;
        }
    }

    @Override
    protected void onPostExecute(@Nullable LoginResult result) {
        if (pd != null && pd.isShowing()) pd.dismiss();

        if (result == null) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getResources().getString(R.string.error_login))
                    .setPositiveButton(activity.getResources().getString(R.string.close), null)
                    .show();
            return;
        }

        Crashlytics.log(Log.INFO, TAG, "Logged in as " + result.jid);
        // Saves the email as typed, not the one the server returned, for the next login.
        preferences.setLastLoginEmail(email);
        Crashlytics.setUserEmail(email);
        Crashlytics.setUserIdentifier(result.jid);
        // The main screen opens only after the user details are set for crash reports.
        activity.startMainActivity();
    }
}
