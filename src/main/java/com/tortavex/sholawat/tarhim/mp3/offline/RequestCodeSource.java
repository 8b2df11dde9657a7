package com.tortavex.sholawat.tarhim.mp3.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so two intents never replace each other.
 */
public final class RequestCodeSource {

    /**
     * Starts at 1000, so the first code is 1001. It restarts with each process.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeSource() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
