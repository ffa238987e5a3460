/*
 * Imports a picked image as the profile picture. It resolves the content URI to a local file
 * through the MediaStore data column and reads that file. It then clears the app's photo directory
 * and saves the bytes through SavePhotoTask. The main thread loads the saved picture, or shows an
 * error dialog when any step produced no file name.
 */
package com.lanvadex.v2.task;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.util.MGAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class ImportImageTask extends MGAsyncTask<Uri, Void, String> {
    private MGWelcomeActivity activity;

    public ImportImageTask(MGWelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected @Nullable String doInBackground(Uri... params) {
        Uri selectedImageUri = params[0];
        String[] projection = {MediaStore.Images.Media.DATA};
        String selectedImagePath;
        CursorLoader cursorLoader;
        String photoPath = null;
        // Prepares a Looper on this worker thread only if it lacks one, since Looper.prepare
        // throws when called twice on the same thread.
        if (Looper.myLooper() == null)
            Looper.prepare();
        cursorLoader = new CursorLoader(activity, selectedImageUri, projection, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null)
        {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // The path is read from the DATA column. An empty result, no DATA column or an image
            // with no local file there yields null, which leads to the error dialog.
            selectedImagePath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (selectedImagePath != null) {
                File file = new File(selectedImagePath);
                if (file.exists()) {
                    // The buffer is sized from the file length; the int cast limits this to files
                    // below 2 GB.
                    byte[] bytes = new byte[(int) file.length()];
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        inputStream.read(bytes);
                    } catch (FileNotFoundException e) {
                        MGWelcomeActivity.printStackTrace(e);
                        return null;
                    } catch (IOException e) {
                        MGWelcomeActivity.printStackTrace(e);
                        return null;
                    }

                    //Delete existing files first
                    File dir = new File(MGLanvadex.getPath());
                    // Only entries directly in the directory are deleted; a non-empty subdirectory
                    // survives, and a failed delete is ignored.
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        if (files != null && files.length > 0) {
                            for (File oldFile : files) {
                                oldFile.delete();
                            }
                        }
                    }
                    try {
                        // Saved with no rotation and the front and profile flags off; a failure is
                        // logged and leaves photoPath null.
                        photoPath = new SavePhotoTask(bytes, 0, false, false).call();
                    } catch (Exception e) {
                        MGWelcomeActivity.printStackTrace(e);
                    }
                }
            }
        }
        return photoPath;
    }

    @Override
    protected void onPostExecute(@Nullable String fileName) {
        // Null and empty both count as failure.
        if (fileName != null && fileName.length() > 0) {
            activity.getView().loadProfilePicture(fileName);
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage("We are unable to import your image. Please verify the image is not synced via third party apps.")
                    .setPositiveButton(activity.getResources().getString(R.string.close), null)
                    .show();
        }
    }
}
