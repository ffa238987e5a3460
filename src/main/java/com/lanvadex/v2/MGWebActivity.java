/*
 * Runs the Box sign-in flow for a conversation channel and keeps the stored Box tokens current.
 * onCreate injects dependencies, reads an optional channel extra and starts BoxCheckTokensTask.
 * BoxGetAccessTokens exchanges an auth code, and startFilePickerActivity passes the channel and
 * token to MGFilePickerActivity. The static helpers read and write the first stored MGBoxAccount
 * through MGDBController and use the statically injected boxClient for refreshes, so static
 * injection must be done before they are called.
 */
package com.lanvadex.v2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvadex.v2.box.AccessToken;
import com.lanvadex.v2.box.BoxOAuth;
import com.lanvadex.v2.object.MGBoxAccount;
import com.lanvadex.v2.task.network.BoxCheckTokensTask;
import com.lanvadex.v2.task.network.BoxGetAccessTokens;
import com.lanvadex.v2.util.MGAsyncTask;

import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

import retrofit.RetrofitError;

public class MGWebActivity extends SherlockFragmentActivity {

    private static final String TAG = "MGBoxManager";

    /**
     * Because the field is static, it is set by static injection, and the static token helpers can
     * use it without an activity instance.
     */
    @Inject protected static BoxOAuth boxClient;

    public String channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MGLanvadex)getApplication()).inject(this);
        if (getIntent().hasExtra("channel")) {
            channel = getIntent().getStringExtra("channel");
        }
        checkTokens();
    }

    @Nullable
    public static String getAccessToken() {
        // Only the first stored account is used. Below 3,300,000 ms (55 minutes) since lastUpdated
        // the stored token is returned; below 1,209,300,000 ms it is renewed with the refresh
        // token; otherwise null. For example, an account updated 2 hours ago is renewed.
        List<MGBoxAccount> boxAccounts = MGDBController.getBoxAccounts();
        if (boxAccounts != null && boxAccounts.size() > 0) {
            MGBoxAccount acct = boxAccounts.get(0);
            long millis = acct.getLastUpdated();
            // stored access token still fresh
            if (System.currentTimeMillis() - millis < 3300000L)
                return acct.getAccessToken();
            // refresh token still usable
            if (System.currentTimeMillis() - millis < 1209300000L)
                return renewAccessToken(acct.getRefreshToken());
        }
        return null;
    }

    private void checkTokens() {
        new BoxCheckTokensTask(this).customExecute();
    }


    public void getAccessToken(String authCode) {
        new BoxGetAccessTokens(this).customExecute(authCode);
    }


    @Nullable
    private static String renewAccessToken(String refreshToken) {
        String token = null;
        try {
            // The refresh is a network call made on the calling thread.
            AccessToken accessToken = boxClient.refreshAccessToken(refreshToken);
            // Only a response with no error is saved and returned; an error field or a
            // RetrofitError both leave the result null.
            if (accessToken.error == null) {
                updateBoxAccount(accessToken.accessToken, accessToken.refreshToken);
                token = accessToken.accessToken;
            }
        } catch (RetrofitError e) {
            Log.d(TAG, "Error refreshing token");
        }
        return token;
    }


    public void startFilePickerActivity(String accessToken) {
        Intent intent = new Intent(this, MGFilePickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("channel", channel);
        intent.putExtra("access_token", accessToken);
        startActivity(intent);
        // Finishing here means pressing back in the picker skips this sign-in screen.
        finish();
    }


    public static void updateBoxAccount(String accessToken, String refreshToken) {
        MGBoxAccount acct = new MGBoxAccount(0);
        // Stamping the current time restarts getAccessToken's age checks from this save.
        acct.setLastUpdated(System.currentTimeMillis());
        acct.setAccessToken(accessToken);
        acct.setRefreshToken(refreshToken);
        // The database write runs in the background, so it may not have finished when this method
        // returns.
        new MGAsyncTask<MGBoxAccount, Void, Void>() {
            @Nullable
            @Override
            public Void doInBackground(MGBoxAccount... params) {
                MGBoxAccount acct = params[0];
                if (acct != null) {
                    MGDBController.setBoxAccount(acct);
                }
                return null;
            }
        }.customExecute(acct);
    }




}
