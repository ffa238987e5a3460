/*
 * Adds an auth-token header to outgoing Retrofit requests when MGDataManager reports a logged-in
 * user whose profile holds a token. In every other case, the request goes out unchanged.
 */
package com.lanvadex.v2.network;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.object.MGProfile;

import org.jetbrains.annotations.NotNull;

import retrofit.RequestInterceptor;

public class AuthTokenInterceptor implements RequestInterceptor {

    private static final String TAG = AuthTokenInterceptor.class.getSimpleName();

    @Override
    public void intercept(@NotNull RequestFacade request) {

        if (MGDataManager.isLoggedIn()) {

            MGProfile profile = MGDataManager.getProfile().get();

            // getTokenSafe is called twice: once to test whether a token is present and once to
            // read it.
            if (profile.getTokenSafe().isPresent()) {
                request.addHeader("auth-token", profile.getTokenSafe().get());
            }

        }
    }
}
