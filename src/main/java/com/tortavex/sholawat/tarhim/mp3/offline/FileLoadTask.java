/*
 * Reads a track's title, album, artist and year on a background thread through the base class's
 * readTags, picking how the retriever opens the path, then passes the four tags to the listener on
 * the main thread.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import java.util.HashMap;

/**
 * Reads the tags of a track file or an http(s) URL and hands them to the listener.
 */
public class FileLoadTask extends MetadataLoadTask<String, String[]> {

    private final MetadataLoadListener listener;

    public FileLoadTask(MetadataLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        final String path = params[0];
        return readTags(retriever -> {
            if (path.regionMatches(true, 0, "http://", 0, 7)
                    || path.regionMatches(true, 0, "https://", 0, 8)) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.metadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
