package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats playback times ("m:ss", "h:mm:ss") and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** @return the time as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatMillis(long millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        return hours > 0 ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(java.util.Locale.US, "%d:%02d", minutes, secs);
    }

    /** @param format a format with two string arguments: the bytes done and the total */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** @param format a format with one string argument: the bytes done */
    public static String formatSize(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** @return the byte count in kilobytes, for a progress bar. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
