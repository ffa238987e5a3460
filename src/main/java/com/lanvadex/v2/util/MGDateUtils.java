package com.lanvadex.v2.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times from and to the server are ISO 8601 in UTC with milliseconds, e.g.
 * "2026-12-17T11:04:43.123Z": the XMPP time element, the conversation list's last_modified and the
 * quiet time all use this one format.
 */
public class MGDateUtils {
    private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SimpleDateFormat iso() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The server's time in epoch milliseconds, or 0 when it is missing or unreadable. */
    public static long erlangStringToMillis(String time) {
        if (time == null) return 0;
        try {
            return iso().parse(time.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String millisTo8601String(long millis) {
        return iso().format(new Date(millis));
    }

    /** The time of day for today's times, else the date and time. */
    public static String makeDetailed(long millis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "h:mm a" : "MMM d, h:mm a", Locale.getDefault()).format(new Date(millis));
    }
}
