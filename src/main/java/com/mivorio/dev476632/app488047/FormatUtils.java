/*
 * Formats clock times, byte sizes and progress-bar values for display, using Locale.US for the
 * clock text and Android's Formatter for sizes.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

final class FormatUtils {

    /**
     * A play position or length in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     * Example: 65,000 gives "1:05".
     */
    static String formatMillis(int ms) {
        // The division truncates, so 65,999 ms also shows "1:05".
        return formatSeconds(ms / 1000);
    }

    static String formatSeconds(int seconds) {
        // Example: 3,725 seconds gives hours 1, minutes 62 % 60 = 2 and secs 5, hence "1:02:05".
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * format takes the bytes so far and the total, each as a size such as "1.2 MB".
     */
    static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        // Both sizes go through formatFileSize, so their units and decimals follow the context's
        // locale.
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count as a ProgressBar value. Counts past the int range stay at the largest int.
     */
    static int toProgressValue(long bytes) {
        // Example: 3,000,000,000 bytes gives 2,147,483,647.
        return (int) Math.min(bytes, Integer.MAX_VALUE);
    }
}
