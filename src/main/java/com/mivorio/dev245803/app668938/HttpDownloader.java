/*
 * Static HTTP helpers. openConnection prepares a connection with timeouts and optional headers.
 * hasUnacceptableContentType checks the response media type against a list. writeToFile streams
 * the body to a file, reporting progress to a ProgressCallback that can stop it. The callers open
 * the connection first and may check its type; writeToFile then always disconnects it.
 */
package com.mivorio.dev245803.app668938;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP transfers for FileDownloader.
 */
public final class HttpDownloader {

    /**
     * addBytes is called at most once, before any data, and only with a positive length.
     * onProgress follows each read with the running total.
     */
    public interface ProgressCallback {
        // the expected size, when known
        void addBytes(long value);

        // bytes written so far; returns true to stop
        boolean onProgress(long bytesRead);
    }

    private HttpDownloader() {
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Nothing is sent yet, so the timeouts and headers below still apply.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // A null header leaves the platform default in place.
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A response without a Content-Type is treated as acceptable.
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg", ignoring
        // case.
        contentType = contentType.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. A stopped or failed transfer leaves no file behind.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // getContentLength is -1 when the size is unknown, so addBytes is then
                    // skipped.
                    long length = connection.getContentLength();
                    if (length > 0) {
                        callback.addBytes(length);
                    }
                    byte[] buffer = new byte[8192];
                    long bytesRead = 0;
                    int count;
                    // read may return fewer than 8192 bytes, so onProgress gets exact totals:
                    // reads of 8192 then 1000 give 8192, then 9192.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytesRead += count;
                        if (callback.onProgress(bytesRead)) {
                            // complete stays false, so the finally block deletes the partial file.
                            return;
                        }
                    }
                    complete = true;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            // The deletion runs after both streams are closed, on an early stop and on an
            // exception alike.
            if (!complete) {
                file.delete();
            }
        }
    }
}
