package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.PendingIntent;

/**
 * What clients of the audio cache can ask of it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setItemProgress(String key, int progress);

    void setItemCached(String key, boolean cached);

    void setItemStatus(String key, CacheItem.CacheState status);

    String getFilePath(String key);

    /** Told about every state change of a cache item. */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this with the item's key, the track URI. It runs on the
         * thread that set the state, which can be a service's worker thread.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
