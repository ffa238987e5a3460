/*
 * Uploads the image at activity.source to the conversation named by the first argument, with a
 * progress dialog shown meanwhile. The bytes are read from disk, saved again through
 * SavePhotoTask, read back under the new file name and sent with rest.uploadImage. On success the
 * activity opens the conversation; otherwise an error dialog appears.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGImageViewActivity;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.task.SavePhotoTask;
import com.lanvadex.v2.util.MGAsyncTask;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

/**
 * Sends the image shown full screen (a Box file) to the conversation, then returns to it.
 */
public class ImageUploadTask extends MGAsyncTask<String, Void, JSONObject> {

    @Inject protected RestCompatibility rest;

    private MGImageViewActivity activity;
    private ProgressDialog pd;

    public ImageUploadTask(MGImageViewActivity activity) {
        this.activity = activity;
        ((MGLanvadex) activity.getApplication()).inject(this);
    }

    @Override
    protected void onPreExecute() {
        pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.sending));
    }

    @Nullable
    @Override
    protected JSONObject doInBackground(String... args) {
        try {
            byte[] bytes = MGDataManager.getByteArrayFromDisk(activity.source);
            // A missing file yields a null result, which onPostExecute passes to isSuccessful like
            // any other result.
            if (bytes == null) return null;
            // Saved as a photo, so the upload carries a file name that is also the message cid.
            String fileName = new SavePhotoTask(bytes, 0, false, false).call();
            byte[] saved = MGDataManager.getByteArrayFromDisk(fileName);
            return saved == null ? null : rest.uploadImage(args[0], fileName, saved);
        } catch (Exception e) {
            activity.printStackTrace(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(@Nullable JSONObject result) {
        // The dialog is dismissed before either outcome, and only while it is still showing.
        if (pd != null && pd.isShowing()) pd.dismiss();

        if (rest.isSuccessful(result, activity)) {
            activity.startConversationActivity();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getResources().getString(R.string.error_default))
                    .setPositiveButton(activity.getResources().getString(R.string.close), null)
                    .show();
        }
    }
}
