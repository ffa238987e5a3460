/*
 * Adapts the Retrofit interfaces OAuth and Api to BoxOAuth and BoxApi, filling in the fixed values
 * each call needs. The OAuth adapter supplies the client ID, the client secret, the grant types
 * and the redirect URI, so callers pass only an authorization code or a refresh token. The Api
 * adapter turns a raw access token into an Authorization header value.
 */
package com.lanvadex.v2.box;

import com.lanvadex.v2.box.retrofit.Api;
import com.lanvadex.v2.box.retrofit.OAuth;

import org.jetbrains.annotations.NotNull;

public class Box {

    @NotNull
    public static BoxOAuth createOAuth(@NotNull final OAuth retrofit) {
        return new BoxOAuth() {
            @Override
            public String checkAccessToken() {
                return retrofit.checkTokens("YOUR_CLIENT_ID");
            }

            @Override
            public AccessToken refreshAccessToken(String refreshToken) {
                // Sends grant_type refresh_token with the given refresh token and client
                // credentials, and returns the new AccessToken.
                return retrofit.refreshAccessToken(
                        "refresh_token",
                        refreshToken,
                        "YOUR_CLIENT_ID",
                        "YOUR_CLIENT_SECRET");
            }

            @Override
            public AccessToken getAccessToken(String code) {
                // Exchanges an authorization code for tokens, using the custom-scheme redirect URI
                // given here.
                return retrofit.getAccessToken(
                        "authorization_code",
                        "YOUR_CLIENT_ID",
                        "YOUR_CLIENT_SECRET",
                        "lanvadex://auth_token_received",
                        code
                );
            }
        };
    }

    @NotNull
    public static BoxApi createApi(@NotNull final Api retrofit) {
        return new BoxApi() {
            @Override
            @NotNull
            public Folder folder(String accessToken, String folder) {
                // For an access token abc, the header sent is "Bearer abc".
                return retrofit.folder("Bearer " + accessToken, folder);
            }
        };
    }

}
