/*
 * Reads a bundled asset's tags off the calling thread and passes them on. doInBackground hands
 * readTags a callback that points the retriever at the asset's byte range, and closes the
 * descriptor afterwards. onPostExecute then gives the first four tags to the listener.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track and hands them to the listener.
 */
public class AssetLoadTask extends MetadataLoadTask<AssetFileDescriptor, String[]> {

    private final MetadataLoadListener listener;

    public AssetLoadTask(MetadataLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. It covers just this asset's range within the packed
        // file, so offset and length are passed along with it.
        final AssetFileDescriptor afd = params[0];
        try {
            return readTags(retriever -> retriever.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } finally {
            // The descriptor is closed here whether readTags returns or throws, so the task always
            // gives back the asset handle it was given.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The array from readTags must hold at least four entries, or this line throws.
        listener.metadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
