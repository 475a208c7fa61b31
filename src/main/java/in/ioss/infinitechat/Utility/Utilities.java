/*
 * Turns the app's "yyyy-MM-dd HH:mm:ss" timestamp strings into a day label, a 12-hour time, or
 * whichever of the two suits. A null or unparsable timestamp gives an empty string instead of an
 * exception.
 */
package in.ioss.infinitechat.Utility;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {

    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "dd MMM yyyy";

    public static void makeLog(String tag, String text) {
        Log.d(tag, text);
    }

    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
    }

    /**
     * Returns null rather than throwing, and each readable-form method turns that null into "".
     */
    private static Date parse(String timestamp) {
        if (timestamp == null)
            return null;
        try {
            return new SimpleDateFormat(TIMESTAMP_FORMAT).parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Days are compared by their formatted labels, so 23:59 and 00:01 on the next day differ. Two
     * unreadable timestamps both give "" and so count as the same day.
     */
    public static boolean isDifferentDate(String first, String second) {
        return !getReadableDate(first).equals(getReadableDate(second));
    }

    public static String getReadableDate(String timestamp) {
        Date date = parse(timestamp);
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static String getReadableTime(String timestamp) {
        Date date = parse(timestamp);
        return date == null ? "" : new SimpleDateFormat("hh:mm a").format(date);
    }

    /**
     * A timestamp from today shows only its time, so 13:18:00 today gives 01:18 PM; any other day
     * shows its date label.
     */
    public static String getReadableDateOrTime(String timestamp) {
        String date = getReadableDate(timestamp);
        if (date.equals(new SimpleDateFormat(DATE_FORMAT).format(new Date())))
            return getReadableTime(timestamp);
        return date;
    }
}
