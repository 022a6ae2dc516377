package com.mivorio.dev530702.app1075310;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads feed dates: RFC 822 (with or without weekday and seconds; numeric zones or zone names),
 * then ISO 8601.
 */
public class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    /** The date, or null when no format reads it. */
    public static Date parse(String text) {
        // The first pattern that reads a prefix of the text wins, so the longer patterns come
        // first. "yyyy-MM-dd" alone would accept an ISO date-time and drop its time.
        for (String format : FORMATS) {
            try {
                // Locale.US lets English day and month names parse in any device language. text
                // must not be null.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
