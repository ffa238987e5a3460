/*
 * Holds a single error message string as a public field.
 */
package com.lanvadex.v2.object;

public class Error {
    public String error;
}
