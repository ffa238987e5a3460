/*
 * Token operations: check, refresh with a refresh token, or exchange an authorization code.
 */
package com.lanvadex.v2.box;

public interface BoxOAuth {

    public String checkAccessToken();

    public AccessToken refreshAccessToken(String refreshToken);

    public AccessToken getAccessToken(String code);

}
