package com.mivorio.dev245803.app668938;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates of tracks: RSS (RFC 822) dates, ISO dates and plain years.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {
    }

    /** @return the date, or {@code null} when the text is no date this class can read. */
    public static Date parse(String text) {
        if (text != null) {
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                try {
                    return format.parse(text.trim());
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }
}
