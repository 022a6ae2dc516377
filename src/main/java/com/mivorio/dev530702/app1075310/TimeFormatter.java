package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the screens.
 */
public class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from one hour on; "0:00" for zero or less. */
    public static String formatTime(int ms) {
        // Milliseconds are truncated to whole seconds, so 59999 becomes 59 and shows as "0:59".
        return formatDuration(ms / 1000);
    }

    public static String formatDuration(int seconds) {
        if (seconds <= 0) {
            return "0:00";
        }
        int h = seconds / 3600;
        // For example, 3725 s gives h 1, m 2, s 5, shown as "1:02:05".
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        if (h > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** format takes the done and total sizes, as in R.string.downloading_x_of_y_bytesize. */
    public static String formatDownloadProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    public static String formatDownloadedSize(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** Bytes in KiB, so sizes fit a ProgressBar's int range. */
    public static int toProgressValue(long bytes) {
        // For example, 1073741824 bytes becomes 1048576. The result is capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
