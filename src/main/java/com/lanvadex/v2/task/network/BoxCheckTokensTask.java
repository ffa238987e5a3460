/*
 * Decides whether the Box login page is needed. The background step reuses a stored access token
 * if it is non-empty; otherwise it fetches the Box OAuth authorize page as HTML. The
 * accessTokenFound flag is written in doInBackground and read in onPostExecute, so it carries that
 * decision between the two steps. With a token, the activity goes straight to the file picker.
 * With page HTML, the page is shown in a new WebView that catches the redirect back into the app
 * and hands the code to the activity.
 */
package com.lanvadex.v2.task.network;

import android.app.ProgressDialog;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.lanvadex.v2.MGWebActivity;
import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.MGHttpClient;
import com.lanvadex.v2.util.MGAsyncTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BoxCheckTokensTask extends MGAsyncTask<Void, Void, String> {

    private static final String TAG = "BoxCheckTokensTask";

    private ProgressDialog pd;
    private MGWebActivity activity;
    private boolean accessTokenFound;

    public BoxCheckTokensTask(MGWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading));
    }

    @Override
    @Nullable
    public String doInBackground(Void... ignore) {
        String ret = null;
        // An empty stored token counts as missing, so ret is reset to null before the page fetch.
        if (((ret = MGWebActivity.getAccessToken()) != null) && ret.length() > 0) {
            accessTokenFound = true;
        } else {
            ret = null;
            try {
                ret = MGHttpClient.getString("https://www.box.com/api/oauth2/authorize?response_type=code&client_id=YOUR_BOX_CLIENT_ID");
                Crashlytics.log(Log.INFO, TAG, "BoxCheckTokens: " + ret );
            } catch (Exception e) {
                // On failure ret stays null, and onPostExecute then does nothing beyond closing
                // the dialog.
                MGWelcomeActivity.printStackTrace(e);
            }
        }
        return ret;
    }

    @Override
    public void onPostExecute(@Nullable String data) {
        if (pd != null && pd.isShowing()) { pd.dismiss(); }
        if (accessTokenFound) {
            activity.startFilePickerActivity(data);
        } else if (data != null) {
            WebView browser = new WebView(activity);
            browser.getSettings().setUseWideViewPort(true);
            browser.getSettings().setLoadWithOverviewMode(true);
            browser.getSettings().setBuiltInZoomControls(true);
            browser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,  @NotNull String url) {
                    if (url.startsWith("lanvadex://auth_token_received")) {
                        final String searchPattern = "code=";
                        int codeIdx = url.indexOf(searchPattern, "lanvadex://auth_token_received".length());
                        if (codeIdx != -1) {
                            String code = url.substring(codeIdx + searchPattern.length());
                            activity.getAccessToken(code);
                            return true;
                        }
                    }
                    return false;
                }
            });
            activity.setContentView(browser);
            browser.loadData(data, "text/html", null);
        }
    }
}
