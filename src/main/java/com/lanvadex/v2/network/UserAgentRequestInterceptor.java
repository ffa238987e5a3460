/*
 * Adds the User-Agent header, fixed at construction, to each Retrofit request passing through this
 * interceptor.
 */
package com.lanvadex.v2.network;

import org.jetbrains.annotations.NotNull;

import retrofit.RequestInterceptor;

public class UserAgentRequestInterceptor implements RequestInterceptor
{
    String userAgent;

    public UserAgentRequestInterceptor(String userAgent) {
        this.userAgent  = userAgent;
    }

    @Override
    public void intercept(@NotNull RequestFacade request) {
        request.addHeader("User-Agent", userAgent);
    }
}
