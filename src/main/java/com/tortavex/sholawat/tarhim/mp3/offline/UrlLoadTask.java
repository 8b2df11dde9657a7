package com.tortavex.sholawat.tarhim.mp3.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the listener statistics of a live stream's server from its 7.html page and hands them
 * to the listener, or null when the page could not be loaded or read.
 */
public class UrlLoadTask extends MetadataLoadTask<String, ListenerStats> {

    /**
     * Applies to connecting and to each read separately.
     */
    private static final int TIMEOUT_MS = 5000;

    private final UrlLoadListener listener;

    public UrlLoadTask(UrlLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // The page sits at the server root: http://host:8000/stream gives http://host:8000/7.html.
            URL stream = new URL(params[0]);
            // getPort() is -1 for a URL without an explicit port, and this constructor then uses
            // the protocol's default. The path and query of the stream are dropped.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast answers with the HTML page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return ListenerStats.parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 answer.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // Called with null too.
        listener.statsLoaded(stats);
    }
}
