package com.tortavex.sholawat.tarhim.mp3.offline;

/**
 * The cache record of one track: whether it is downloaded, where its file is, and its state.
 */
public class CacheItem {

    /**
     * Shared by every call to empty(); a write to its public fields would show up for all callers
     * holding it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    /** Absolute path of the cached file, or null. */
    public String fileName;
    /**
     * Starts at NONE, so a new item reads as not cached.
     */
    public CacheState state = CacheState.NONE;
    public int progress;

    /** One shared item standing for "not in the cache"; callers must not change it. */
    public static CacheItem empty() {
        return EMPTY;
    }

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }
}
