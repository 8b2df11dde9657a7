/*
 * Marks a finished download in a named cache file. It uses the registered map when there is one,
 * reads the file otherwise, or starts an empty map when the file is missing. It then updates the
 * key, registers the map and writes it through AudioCacheSaver. All the work runs under
 * AudioCacheSaver.runInForeground.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks the key cached
 * at its path, saves the file, and broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set on teardown and checked before the map is changed, so a cancelled request leaves both
     * the map and the file untouched.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.runInForeground(this, new Runnable() {
            @Override
            public final void run() {
                // Any other action does nothing and sends no broadcast.
                if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                    setDownloaded(intent);
                }
            }
        });
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.KEY");
        String path = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PATH");
        String result;
        try {
            // The registered map comes first, so changes held only in memory are kept and not
            // overwritten by the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A missing file starts a new map. Unreadable content throws IOException and
                    // gives ERROR.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (destroyed) {
                result = "CANCELLED";
            } else {
                // If the key had a different path before and that file still exists, setFilePath
                // deletes it in the background.
                map.setFilePath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The map is registered before the write, so an IOException from the write still
                // leaves the update in memory and the result is ERROR.
                AudioCacheService.registerCacheMap(filename, map);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent();
        i.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first and the key and path are put again after them. A
        // request with KEY, PATH and AUDIO_CACHE_FILENAME gets all three back in the SAVED
        // broadcast.
        i.putExtras(intent);
        i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.KEY", key);
        i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
