package com.lanvadex.v2.util;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class MGStringUtils {

    /** A file name for a cache key: the key with everything but letters and digits removed. */
    public static String urlToAlphaNumeric(String url) {
        return url == null ? null : url.replaceAll("[^A-Za-z0-9]", "");
    }

    /** Joins the non-empty parts with the separator, or gives the fallback when none is left. */
    public static String join(String fallback, String separator, List<String> parts) {
        List<String> present = new ArrayList<String>();
        for (String part : parts) {
            if (!Strings.isNullOrEmpty(part)) present.add(part);
        }
        return present.isEmpty() ? fallback : Joiner.on(separator).join(present);
    }

    public static String importanceText(boolean important) {
        return important ? "on" : "off";
    }
}
