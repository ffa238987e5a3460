/*
 * Stores raw image bytes as a file named after the current time in milliseconds and returns that
 * name. The image's size is read first and passed, with the angle and flags, to
 * MGImageManager.cropAndSaveImage.
 */
package com.lanvadex.v2.task;

import android.graphics.BitmapFactory;

import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.util.MGImageManager;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.Nullable;

public class SavePhotoTask implements Callable<String> {
    private static final String TAG = "SavePhotoTask";
    private volatile byte[] data;
    private int angle;
    private boolean front;
    private boolean profile;

    public SavePhotoTask(byte[] data, int angle, boolean front,
                         boolean profile) {
        this.data = data;
        this.angle = angle;
        this.front = front;
        this.profile = profile;
    }

    @Override
    public @Nullable String call() throws Exception {
        String fileName = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the dimensions are decoded and no pixels are allocated, so outWidth and
            // outHeight are filled cheaply.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            fileName = Long.toString(System.currentTimeMillis());
            MGImageManager.cropAndSaveImage(fileName, data, 729600, 90, options.outWidth,
                    options.outHeight, angle, front, profile);
        } catch (IOException e) {
            // An IOException yields null; other exceptions, including those from null data,
            // propagate out of call().
            MGLanvadex.printStackTrace(e, TAG);
            fileName = null;
        }
        return fileName;
    }
}
