/*
 * Loads an image's bytes for a path and shows the decoded bitmap in an ImageView, trying the
 * memory cache, then disk, then a download. Concurrent tasks for the same path share one download:
 * the first adds the path to MGLanvadex.urlsDownloading, and later ones register their view as a
 * download listener and stop. The downloader notifies those listeners when it finishes. The bitmap
 * is posted to the main thread only if the view still exists and still carries the path as its
 * tag.
 */
package com.lanvadex.v2.task;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.util.MGImageDownloadManager;
import com.lanvadex.v2.util.MGImageManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class BitmapWorkerTask implements Runnable {
    public static final String TAG = "BitmapWorkerTask";
    private boolean circular;
    /**
     * Held weakly so a queued or running task does not keep a discarded view alive; every use
     * checks for null.
     */
    private WeakReference<ImageView> imageViewReference;
    private String path;
    private byte sourceType;

    /**
     * Delegates with source type 1, which run allows to be downloaded.
     */
    public BitmapWorkerTask(boolean circular, ImageView imageView, String path) {
        this(circular, imageView, path, (byte) 1);
    }

    public BitmapWorkerTask(boolean circular, ImageView imageView, String path, byte sourceType) {
        imageViewReference = new WeakReference<>(imageView);
        this.circular = circular;
        this.path = path;
        this.sourceType = sourceType;
    }

    @Override
    public void run() {
        try {
            byte[] bytes = null;
            try {
                bytes = MGDataManager.getByteArrayFromMem(path);
            } catch (IOException e) {
                MGLanvadex.printStackTrace(e, TAG);
            }
            if (bytes == null) {
                // A disk hit is copied into the memory cache so later loads of the same path skip
                // the disk.
                bytes = MGDataManager.getByteArrayFromDisk(path);
                if (bytes != null)
                    MGDataManager.addByteArrayToCache(path, bytes, false);
            }


            if (bytes == null) {
                // Source type 2 is never downloaded
                if (sourceType == 2)
                    return;

                // Double-checked: the unlocked contains skips the lock in the common case, and the
                // recheck under the lock lets only one of two racing tasks add the path. E.g.
                // tasks A and B for the same URL both pass the first check; A adds it, B's recheck
                // finds it and downloading stays true.
                boolean downloading = true;
                if (!MGLanvadex.urlsDownloading.contains(path)) {
                    synchronized (MGLanvadex.urlsDownloading) {
                        if (!MGLanvadex.urlsDownloading.contains(path)) {
                            downloading = false;
                            MGLanvadex.urlsDownloading.add(path);
                        }
                    }
                }
                // Another task owns the download, so this task only asks to be told when it
                // finishes and ends here.
                if(downloading) {
                    ImageView imageView = imageViewReference.get();
                    if (imageView != null) {
                        synchronized (MGLanvadex.imageUrlToImageViewRefList) {
                            MGImageManager.registerImageDownloadListener(path , imageView);
                        }
                    }
                    return;
                }
                else {
                    try {
                        bytes = MGImageDownloadManager.downloadImage(path, sourceType);
                    } catch (IOException e) {
                        MGLanvadex.printStackTrace(e, TAG);
                    } finally {
                        // Runs even when the download throws, so the path is freed for a later
                        // attempt and waiting listeners are notified either way.
                        MGLanvadex.urlsDownloading.remove(path);
                        MGImageManager.notifyImageDownloaded(path);
                    }
                }
            }

            Bitmap tempBitmap = MGImageManager.generateBitmapFromByteArray(bytes);
            if (imageViewReference != null && tempBitmap != null) {
                if (circular) {
                    tempBitmap = MGImageManager.getBitmapClippedCircle(tempBitmap);
                }

                final Bitmap bitmap = tempBitmap;
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // A view reused for another image carries a different tag; drawing this bitmap
                    // there would show the wrong picture.
                    String tag = (String) imageView.getTag();
                    if (!path.equals(tag)) {
                        return;
                    }
                    Handler handler = MGLanvadex.getHandler();
                    if (handler != null) {
                        MGLanvadex.submitTaskToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setAnimation(MGImageManager.getFadeinAnimation());
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception during the load is logged and the view is left as it was.
            MGLanvadex.printStackTrace(e, TAG);
        }
    }
}
