/*
 * Uploads an image file to a channel with no UI. doInBackground reads the file and sends it
 * through the RestCompatibility passed to the constructor, and onPostExecute only logs the
 * outcome.
 */
package com.lanvadex.v2.task.network;

import android.util.Log;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;

import java.io.IOException;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

/**
 * Asynchronously attempt to send an image to the given channel
 */

public class SendImageMessageTask extends MGAsyncTask<String, Void, JSONObject> {
    private static final String TAG = "SendImageTask";

    private RestCompatibility rest;

    public SendImageMessageTask(RestCompatibility rest) {
        this.rest = rest;
    }

    @Override
    @Nullable
    protected JSONObject doInBackground( String... args) {
        String channel = args[0];
        String imagePath = args[1];

        // A read failure or a zero-length file returns null without contacting the server, and
        // onPostExecute logs that as a failed send.
        byte[] image = null;
        try {
            image = MGDataManager.getByteArrayFromDisk(imagePath);
        } catch (IOException e) {
            MGWelcomeActivity.printStackTrace(e);
        }

        return image != null && image.length != 0 ? rest.uploadImage(channel, imagePath, image) : null;
    }

    @Override
    protected void onPostExecute(@Nullable JSONObject jsonObj) {
        // Only success set to true counts; a null reply or any other content is logged as a
        // failure.
        if (jsonObj != null && jsonObj.containsKey("success") && (boolean) jsonObj.get("success"))
            Log.d(TAG, "Successfully sent image");
        else
            Log.d(TAG, "Failed to send image");
    }
}
