/*
 * RestException subclass for unauthorized failures that passes the Retrofit error up.
 */
package com.lanvadex.v2.exceptions;

import retrofit.RetrofitError;

public class UnauthorizedException extends RestException {

    public UnauthorizedException(RetrofitError throwable) {
        super(throwable);
    }


}
