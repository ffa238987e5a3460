/*
 * Declares the Retrofit GET that fetches one folder by id. The Authorization header value is sent
 * unchanged, so callers must include its scheme.
 */
package com.lanvadex.v2.box.retrofit;

import com.lanvadex.v2.box.Folder;

import org.jetbrains.annotations.NotNull;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

public interface Api {

    @GET("/2.0/folders/{folder}/")
    @NotNull
    public Folder folder(@Header("Authorization") String authToken, @Path("folder") String folder);

}
