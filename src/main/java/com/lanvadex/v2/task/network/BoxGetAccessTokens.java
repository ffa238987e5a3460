/*
 * Exchanges the authorization code, passed as the first execute argument, for Box tokens through
 * the injected BoxOAuth while a login progress dialog is shown. If the response has no error, the
 * tokens are saved. The activity then finishes when it has no channel, or otherwise opens the file
 * picker with the new access token. If there is an error, only the dialog is closed.
 */
package com.lanvadex.v2.task.network;

import android.app.ProgressDialog;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGWebActivity;
import com.lanvadex.v2.box.AccessToken;
import com.lanvadex.v2.box.BoxOAuth;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class BoxGetAccessTokens extends NetworkTask<String, Void, AccessToken> {

    private static final String TAG = "BoxGetAccessTokens";

    @Inject protected BoxOAuth box;

    private ProgressDialog pd;
    private MGWebActivity activity;

    public BoxGetAccessTokens(MGWebActivity activity) {
        this.activity = activity;
        ((MGLanvadex) activity.getApplication()).inject(this);
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(activity, "", "Logging in...");
    }

    @Override
    public AccessToken doInBackground(String... token) {
        return box.getAccessToken(token[0]);
    }

    @Override
    public void onPostExecute(@NotNull AccessToken response) {
        // The response is logged before the dialog is dismissed, so it is recorded on both the
        // success and the error path.
        Crashlytics.log(Log.INFO, TAG, response.toString());

        if (pd != null && pd.isShowing()) { pd.dismiss(); }
        if (response.error == null) {
            MGWebActivity.updateBoxAccount(response.accessToken, response.refreshToken);
            if (activity.channel == null) {
                activity.finish();
            } else {
                activity.startFilePickerActivity(response.accessToken);
            }
        }
    }
}
