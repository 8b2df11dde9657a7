package com.tortavex.sholawat.tarhim.mp3.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that load a track's info for the track info dialog.
 */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Gives a retriever the track to read. */
    protected interface TagSource {
        /**
         * Throwing a RuntimeException for an unreadable track is allowed; readTags catches it.
         */
        void setDataSource(MediaMetadataRetriever retriever);
    }

    /**
     * Reads title, album, artist and year, in that order, from the track the source names; all
     * null when the track cannot be read.
     */
    protected static String[] readTags(TagSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setDataSource(retriever);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            // Any runtime failure in the source or in extraction gives four nulls, so callers can
            // index 0 to 3 without a check.
            e.printStackTrace();
            return new String[4];
        } finally {
            try {
                // Runs on success and on failure. Its own exceptions are caught, so a failing
                // release never replaces the result.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
