package com.tortavex.sholawat.tarhim.mp3.offline;

/**
 * Receives a live stream server's listener statistics, or null when they could not be loaded.
 */
public interface UrlLoadListener {

    /**
     * Null covers every failure, including a non-200 answer, so implementations must handle it.
     */
    void statsLoaded(ListenerStats stats);
}
