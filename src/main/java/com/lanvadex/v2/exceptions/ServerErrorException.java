/*
 * RestException subclass for server-error failures that passes the Retrofit error up.
 */
package com.lanvadex.v2.exceptions;

import retrofit.RetrofitError;

public class ServerErrorException extends RestException {

    public ServerErrorException(RetrofitError throwable) {
        super(throwable);
    }


}
