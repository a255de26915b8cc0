package com.syvilio.zeroone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadUtils {

    /**
     * Told the total size before reading starts, and the bytes read so far after each read.
     */
    public interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesRead);
    }

    private DownloadUtils() {
    }

    /**
     * Fetches fromUri into the file to. A reply that is not 2xx, or whose content type is one of
     * unacceptableMimeTypes, is an IOException. A download stopped by the callback leaves no file.
     */
    public static void downloadFile(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before it.
            int responseCode = connection.getResponseCode();
            // A redirect that was not followed, 3xx, is an error too.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off: "audio/mpeg; charset=x" compares as "audio/mpeg", case
                // ignored.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                // The callback's size must be at least 1: a zero-length buffer reads 0 bytes every
                // time and never reaches -1.
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytesRead = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // Asked after each write, so the bytes read so far are on disk until the
                    // delete below.
                    stopped = callback.onProgress(bytesRead);
                }
            }
            // Done after the streams are closed.
            if (stopped) {
                to.delete();
            }
        } finally {
            // Runs on every path, errors included.
            connection.disconnect();
        }
    }
}
