package com.lanvadex.v2.util;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGWebActivity;
import com.lanvadex.v2.network.MGHttpClient;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Downloads an image (source type 1: a plain URL; 3: a Box file, with the Box access token) and
 * keeps it in the memory and disk caches under its path.
 */
public class MGImageDownloadManager {

    @Nullable
    public static byte[] downloadImage(String path, byte sourceType) throws IOException {
        HttpResponse response;
        if (sourceType == 3) {
            try {
                response = MGHttpClient.getRaw(path, "Authorization", "Bearer " + MGWebActivity.getAccessToken());
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            response = MGHttpClient.downloadImage(path);
        }
        if (response == null || response.getEntity() == null) return null;
        if (response.getStatusLine().getStatusCode() >= 300) {
            EntityUtils.consume(response.getEntity());
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + path);
        }

        byte[] bytes = EntityUtils.toByteArray(response.getEntity());
        MGDataManager.addByteArrayToCache(path, bytes, true);
        return bytes;
    }
}
