/*
 * RestException subclass for rate-limit failures that passes the Retrofit error up.
 */
package com.lanvadex.v2.exceptions;

import retrofit.RetrofitError;

public class RateLimitException extends RestException {

    public RateLimitException(RetrofitError throwable) {
        super(throwable);
    }
}
