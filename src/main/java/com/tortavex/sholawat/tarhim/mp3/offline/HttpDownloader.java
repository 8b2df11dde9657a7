package com.tortavex.sholawat.tarhim.mp3.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a callback that can stop it.
 */
public final class HttpDownloader {

    private HttpDownloader() {
    }

    /**
     * Writes the body of url to file. An HTTP error status or a content type listed in
     * unacceptableMimeTypes throws IOException before anything is written. When the callback asks
     * to stop, the partial file is deleted and this returns normally.
     */
    public static void download(String url, File file, String accept,
            Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            int status = connection.getResponseCode();
            // The status is checked first, so a 4xx or 5xx reply throws before the body is opened
            // or the file is created.
            if (status >= 400) {
                throw new IOException("HTTP error " + status + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, without parameters: "Audio/MPEG; charset=x" is
                // checked as "audio/mpeg".
                String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptableMimeTypes) {
                    if (mediaType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + mediaType);
                    }
                }
            }
            // This is -1 when the server sends no length, and the callback gets it unchanged.
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            boolean stopped = false;
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long total = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        total += count;
                        // Progress is reported once at least chunkSize bytes have been written
                        // since the last report. With full 16 KiB reads and a chunkSize of 100000,
                        // that is every 7th read: 6 reads make 98304 bytes and 7 make 114688. A
                        // chunkSize of 0 or less reports after every read.
                        if (total - reported >= chunkSize) {
                            reported = total;
                            if (callback.onProgress(total)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                    // The final report carries the full total even when the last stretch was under
                    // chunkSize. Asking to stop here still deletes the finished file.
                    if (!stopped) {
                        stopped = callback.onProgress(total);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A failed read or write leaves no partial file behind.
                file.delete();
                throw e;
            } finally {
                in.close();
            }
            if (stopped) {
                // The file is deleted only after both streams are closed.
                file.delete();
            }
        } finally {
            // Runs on every path, including the status and content-type errors thrown above.
            connection.disconnect();
        }
    }

    /** Receives the size and progress of a download and can ask it to stop. */
    public interface DownloadCallback {
        /** How many bytes to write between two progress reports. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }
}
