/*
 * Offers two static toast methods that take an Android Context and a message, one of them also
 * taking a duration.
 */
package com.lanvadex.v2.debug;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public class Debug {

    public static void toast(@NotNull Context context, String message){
    }

    public static void toast(@NotNull Context context, String message, int duration){
    }
}
