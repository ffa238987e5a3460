/*
 * RestException subclass for bad-request failures that passes the Retrofit error up.
 */
package com.lanvadex.v2.exceptions;

import retrofit.RetrofitError;

public class BadRequestException extends RestException {

    public BadRequestException(RetrofitError throwable) {
        super(throwable);
    }
}
