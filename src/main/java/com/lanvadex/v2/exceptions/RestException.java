/*
 * Unchecked wrapper around a Retrofit failure. The error becomes the exception's cause, and
 * getRetrofitError casts that cause back to RetrofitError.
 */
package com.lanvadex.v2.exceptions;

import org.jetbrains.annotations.NotNull;

import retrofit.RetrofitError;

public class RestException extends RuntimeException {

    @NotNull
    public RetrofitError getRetrofitError() {
        return (RetrofitError) getCause();
    }

    public RestException(RetrofitError throwable) {
        super(throwable);
    }


}
