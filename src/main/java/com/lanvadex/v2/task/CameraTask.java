/*
 * Saves a captured camera frame off the main thread while a progress dialog is shown, then returns
 * the saved file name to the caller as the activity result. The device orientation decides how far
 * the image is rotated before SavePhotoTask crops and stores it.
 */
package com.lanvadex.v2.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvadex.v2.MGCameraActivity;
import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.util.MGAsyncTask;

import org.jetbrains.annotations.Nullable;

public class CameraTask extends MGAsyncTask<Void, Void, String> {
    private ProgressDialog pd;
    private boolean front;
    private boolean takingProfile;

    private int mOrientation;
    private byte[] data;
    private MGCameraActivity activity;

    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    public static final String FILE_NAME = "file_name";

    public CameraTask(int orientation, byte[] data, boolean front, MGCameraActivity activity, boolean takingProfile) {
        this.mOrientation = orientation;
        this.data = data;
        this.front = front;
        this.activity = activity;
        this.takingProfile = takingProfile;
    }

    @Override
    protected void onPreExecute() {
        pd = ProgressDialog.show(activity, "", "Saving...");
    }

    @Override
    protected @Nullable String doInBackground(Void... v) {
        // Orientation 3 gives -90, 2 gives 180 and 4 gives 90; any other value leaves 0 degrees of
        // rotation.
        int targetAngle = 0;

        switch (mOrientation) {
            case ORIENTATION_LANDSCAPE_NORMAL:
                targetAngle = -90;
                break;
            case ORIENTATION_PORTRAIT_INVERTED:
                targetAngle = 180;
                break;
            case ORIENTATION_LANDSCAPE_INVERTED:
                targetAngle = 90;
                break;
        }

        String fileName = null;
        try {
            // Runs the save synchronously on this background thread; any exception is logged and
            // yields a null name.
            fileName = new SavePhotoTask(data, targetAngle, front, takingProfile).call();
        } catch (Exception e) {
            MGWelcomeActivity.printStackTrace(e);
        }
        return fileName;
    }

    @Override
    protected void onPostExecute(String fileName) {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // On a null or empty name the dialog still closes, but no result is set and the activity
        // stays open.
        if (!TextUtils.isEmpty(fileName)) {
            Intent intent = new Intent();
            intent.putExtra(FILE_NAME, fileName);
            // An activity embedded in a parent must set the result on the parent, or the caller
            // would not receive it.
            if (activity.getParent() == null)
                activity.setResult(Activity.RESULT_OK, intent);
            else
                activity.getParent().setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}
