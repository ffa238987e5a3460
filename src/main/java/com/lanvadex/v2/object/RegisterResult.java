/*
 * Declares no fields, so an instance carries no data beyond its type.
 */
package com.lanvadex.v2.object;

public class RegisterResult {
}
