/*
 * Declares the Retrofit endpoints for an OAuth2 flow: an authorize request and two form-encoded
 * POSTs to the same token path. The two POSTs differ only in the fields they send. Retrofit turns
 * each annotated parameter into a query parameter or form field of the given name.
 */
package com.lanvadex.v2.box.retrofit;

import com.lanvadex.v2.box.AccessToken;

import org.jetbrains.annotations.NotNull;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface OAuth {
    
    /**
     * response_type=code is fixed in the path, client_id is added as a query parameter, and the
     * response body comes back as a String.
     */
    @GET("/api/oauth2/authorize?response_type=code")
    @NotNull
    public String checkTokens(@Query("client_id") String clientId);
    
    @POST("/api/oauth2/token")
    @FormUrlEncoded
    @NotNull
    public AccessToken refreshAccessToken(
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken,
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret
            );
    
    /**
     * The grant type, client ID, client secret, redirect URI and code are sent together as one
     * form body.
     */
    @POST("/api/oauth2/token")
    @FormUrlEncoded
    @NotNull
    public AccessToken getAccessToken(
            @Field("grant_type") String grantType,
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("redirect_uri") String redirectUri,
            @Field("code") String code
            );
    
}
