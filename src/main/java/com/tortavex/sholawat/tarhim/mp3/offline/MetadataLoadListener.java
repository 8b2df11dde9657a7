package com.tortavex.sholawat.tarhim.mp3.offline;

/**
 * Receives the tags read from a track; a tag the track does not have is null.
 */
public interface MetadataLoadListener {

    /**
     * Arguments arrive in readTags order. A listener must handle all four being null.
     */
    void metadataLoaded(String title, String album, String artist, String year);
}
