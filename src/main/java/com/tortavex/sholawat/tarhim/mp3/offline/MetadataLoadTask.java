package com.tortavex.sholawat.tarhim.mp3.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that load a track's info for the track info dialog.
 */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags of a track that could not be read: title, album, artist and year all null. */
    protected static String[] noTags() {
        return new String[4];
    }

    /**
     * Reads title, album, artist and year, in that order, from a retriever that has its data
     * source, then releases it.
     */
    protected static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            release(retriever);
        }
    }

    /** Frees the retriever's native resources. */
    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
