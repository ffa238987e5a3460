/*
 * Image views are filled by tagging each view with the path it wants and handing the work to a
 * BitmapWorkerTask. Views that ask for a path that is still downloading wait in
 * MGLanvadex.imageUrlToImageViewRefList until notifyImageDownloaded serves them. That call decodes
 * the cached bytes once and posts IMAGE_MESSAGE messages, which handleMessage applies on the main
 * thread. Each view's tag is checked again at delivery, so a view reused for another path in the
 * meantime keeps its newer image. cropAndSaveImage stands apart: it shrinks, turns, mirrors and
 * crops a camera or gallery image and writes the JPEG into the caches.
 */
package com.lanvadex.v2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.task.BitmapWorkerTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Loads images into views through BitmapWorkerTask (memory cache, encrypted disk cache, download),
 * and crops and saves the photos the user takes or picks.
 */
public class MGImageManager {
    /**
     * The what code of the messages that deliver sends; their obj is always an
     * ImageViewBitmapHolder, which handleMessage casts to.
     */
    public static final int IMAGE_MESSAGE = -14;

    public enum TYPE { FULL, THUMB, MINI }

    public static void loadBitmap(String url, ImageView view, TYPE type) {
        load(url, view, false, (byte) 1);
    }

    public static void loadBitmapFromDisk(String key, ImageView view, TYPE type) {
        load(key, view, false, (byte) 2);
    }

    public static void loadBitmapFromBox(String url, ImageView view) {
        load(url, view, false, (byte) 3);
    }

    public static void loadCircularBitmap(String url, ImageView view, TYPE type) {
        load(url, view, true, (byte) 1);
    }

    private static void load(String path, ImageView view, boolean circular, byte sourceType) {
        // The tag tells the worker which path the view still wants.
        view.setTag(path);
        // The tag is set before this check, so a null or empty path also makes deliver skip
        // anything the view asked for earlier, because that path no longer equals the tag.
        if (Strings.isNullOrEmpty(path)) {
            // An empty path gets the default avatar at once and starts no task.
            view.setImageResource(R.drawable.default_avatar);
            return;
        }
        // The load methods pass source type 1 for URLs, 2 for disk-cache keys and 3 for Box files,
        // and circular is handed on to the worker.
        MGLanvadex.submitImageTask(new BitmapWorkerTask(circular, view, path, sourceType));
    }

    /**
     * Called with the lock on MGLanvadex.imageUrlToImageViewRefList held. When the download has
     * already finished, the view gets the image at once instead of waiting for a notification
     * that has passed.
     */
    public static void registerImageDownloadListener(String path, ImageView view) {
        // deliver reads a path that is not downloading straight from the memory cache and serves
        // only this view; if the bytes are not there, nothing is set.
        if (!MGLanvadex.urlsDownloading.contains(path)) {
            deliver(path, Collections.singletonList(view));
            return;
        }
        // All views waiting for one path share a list, which the first of them creates.
        List<ImageView> views = MGLanvadex.imageUrlToImageViewRefList.get(path);
        if (views == null) {
            views = new ArrayList<ImageView>();
            MGLanvadex.imageUrlToImageViewRefList.put(path, views);
        }
        views.add(view);
    }

    /** Hands the downloaded image to the views that waited for it. */
    public static void notifyImageDownloaded(String path) {
        List<ImageView> views;
        synchronized (MGLanvadex.imageUrlToImageViewRefList) {
            // Removing the list under the lock hands each waiting view over once, and deliver runs
            // outside the lock so decoding does not hold up registrations.
            views = MGLanvadex.imageUrlToImageViewRefList.remove(path);
        }
        if (views != null) deliver(path, views);
    }

    private static void deliver(String path, List<ImageView> views) {
        Bitmap bitmap = null;
        try {
            // One bitmap is decoded from the memory cache and shared by every view in the list;
            // missing bytes or an undecodable image give null, and then no view is touched.
            bitmap = generateBitmapFromByteArray(MGDataManager.getByteArrayFromMem(path));
        } catch (IOException e) {
            MGLanvadex.printStackTrace(e, "MGImageManager");
        }
        if (bitmap == null) return;
        for (ImageView view : views) {
            // A view that was given another path after it registered fails this check and keeps
            // its current image.
            if (!path.equals(view.getTag())) continue;
            MGLanvadex.ImageViewBitmapHolder holder = new MGLanvadex.ImageViewBitmapHolder();
            holder.view = view;
            holder.bitmap = bitmap;
            // The bitmap reaches the view only through the handler's message, which handleMessage
            // then applies.
            MGLanvadex.getHandler().sendMessage(Message.obtain(MGLanvadex.getHandler(), IMAGE_MESSAGE, holder));
        }
    }

    /** Runs on the main thread: sets the bitmap of an ImageViewBitmapHolder. */
    public static void handleMessage(Message msg) {
        MGLanvadex.ImageViewBitmapHolder holder = (MGLanvadex.ImageViewBitmapHolder) msg.obj;
        holder.view.setImageBitmap(holder.bitmap);
    }

    @Nullable
    public static Bitmap generateBitmapFromByteArray(@Nullable byte[] bytes) {
        if (bytes == null) return null;
        // decodeByteArray itself returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap getBitmapClippedCircle(Bitmap bitmap) {
        // The largest centred square is used: for a 300x200 bitmap, size is 200, left 50 and top
        // 0, so the middle 200x200 is drawn into a 200x200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle drawn first is the mask; with SRC_IN the bitmap drawn next keeps only the
        // pixels inside it, leaving the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Animation getFadeinAnimation() {
        // Fades a view from fully transparent to opaque over 300 ms.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        return fadeIn;
    }

    /**
     * Scales the image down to at most maxPixels, rotates it by angle, mirrors a front-camera
     * picture, crops a profile picture to a square, and stores the JPEG under fileName in the
     * memory and disk caches.
     */
    public static void cropAndSaveImage(String fileName, byte[] data, int maxPixels, int quality, int width, int height,
                                        int angle, boolean front, boolean profile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the passed-in width and height fit maxPixels; 4000x3000
        // with 1,000,000 gives 12,000,000, then 3,000,000, then 1000x750 = 750,000, so it ends at
        // 4. The long cast keeps the product from overflowing int.
        while ((long) (width / options.inSampleSize) * (height / options.inSampleSize) > maxPixels) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("Unreadable image");

        Matrix matrix = new Matrix();
        // The rotation is applied first and the horizontal mirror after it, so a front-camera
        // picture is flipped in its final orientation.
        matrix.postRotate(angle);
        if (front) matrix.postScale(-1, 1);
        int x = 0, y = 0, w = bitmap.getWidth(), h = bitmap.getHeight();
        // The square is cut from the centre of the decoded, unrotated bitmap: 1000x750 gives a
        // side of 750 at x 125, y 0.
        if (profile) {
            int side = Math.min(w, h);
            x = (w - side) / 2;
            y = (h - side) / 2;
            w = h = side;
        }
        // createBitmap applies the matrix to just that region, and true filters the scaled pixels.
        Bitmap result = Bitmap.createBitmap(bitmap, x, y, w, h, matrix, true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, quality, out);
        MGDataManager.addByteArrayToCache(fileName, out.toByteArray(), true);
    }
}
