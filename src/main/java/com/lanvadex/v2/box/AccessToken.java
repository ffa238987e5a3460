/*
 * Holds the fields of an OAuth token response that the OAuth token calls deserialize into, and
 * toString prints every field, including both tokens.
 */
package com.lanvadex.v2.box;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AccessToken {

    public String accessToken;

    public String refreshToken;

    public String error;

    /**
     * This is a primitive int, so a response without this field leaves it at 0 rather than null.
     */
    public int expiresIn;

    public String tokenType;

    public List<String> restrictedTo;

    @Override
    @NotNull
    public String toString() {
        return "AccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", error='" + error + '\'' +
                ", expiresIn=" + expiresIn +
                ", tokenType='" + tokenType + '\'' +
                ", restrictedTo=" + restrictedTo +
                '}';
    }
}
