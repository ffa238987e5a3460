/*
 * Holds a single success flag as a public field.
 */
package com.lanvadex.v2.object;

public class ResendActivationResult {
    public boolean success;
}
