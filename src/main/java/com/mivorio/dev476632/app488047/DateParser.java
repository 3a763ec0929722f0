/*
 * Turns a feed's date text into a Date by trying a fixed list of patterns in order, strictly, and
 * taking the first one that consumes the whole trimmed text.
 */
package com.mivorio.dev476632.app488047;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads episode dates as podcast feeds write them: RFC 822 ("Tue, 05 Mar 2024 10:00:00 GMT", with
 * or without the day name and seconds, a zone name or an offset) and ISO 8601 ("2024-03-05T10:00:00Z",
 * "2024-03-05T10:00:00+01:00", "2024-03-05").
 */
final class DateParser {

    /**
     * A pattern that matches only the start of the text does not win, because parse also checks
     * the end position; a later pattern then gets its turn.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd",
    };

    /**
     * Returns null for null, empty or unreadable text. The whole text must match one format.
     */
    static Date parse(String text) {
        if (text == null)
            return null;
        text = text.trim();
        for (String format : FORMATS) {
            // A new formatter is made for each attempt, since SimpleDateFormat keeps state while
            // parsing. Locale.US makes the English day and month names readable whatever the
            // device's language.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as "32 Mar" instead of rolling
            // them over into the next month.
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text, position);
            // Example: "2024-03-05 extra" matches "yyyy-MM-dd" only up to index 10 of 16, so it is
            // rejected, and null results when no other pattern matches.
            if (date != null && position.getIndex() == text.length())
                return date;
        }
        return null;
    }
}
