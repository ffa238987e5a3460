package com.lanvadex.v2.box;

import org.jetbrains.annotations.NotNull;

/**
 * Callers pass a raw access token; Box.createApi adds the Bearer prefix.
 */
public interface BoxApi {

    @NotNull
    public Folder folder(String accessToken, String folder);

}
