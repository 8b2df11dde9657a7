/*
 * Saves an in-memory cache map back to its app-private file. onHandleIntent runs save() inside
 * runInForeground. save() looks up the map AudioCacheService has registered for the file name,
 * writes it through write(), and broadcasts the outcome with the file name. AudioCacheUpdater
 * reuses write() and runInForeground.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered map of a cache file to that file and broadcasts SAVED, CANCELLED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on teardown and checked before writing, so no write starts once the service is being
     * destroyed.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the map as JSON to the app-private file. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        byte[] bytes;
        try {
            // The JSON is encoded before the file is opened. openFileOutput with MODE_PRIVATE
            // replaces the file, so an encoding failure leaves the old file whole.
            bytes = map.toJson().toString().getBytes("UTF-8");
        } catch (JSONException e) {
            // Encoding errors are turned into IOException, so callers handle them on the same path
            // as disk errors.
            throw new IOException("Unable to encode cache file " + filename, e);
        }
        // The file lives in the app's private files directory, the same place
        // AudioCacheLoader.read opens it from.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Runs work with the service in the foreground, as a service started with
     * startForegroundService() must be, and leaves the foreground afterwards.
     */
    static void runInForeground(Service service, Runnable work) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.status_downloading))
                .build();
        // The notification id is an app resource id, so every caller of this method shares and
        // replaces the same notification.
        service.startForeground(R.id.audio_download_notification, notification);
        try {
            work.run();
        } finally {
            // In finally, so the notification is removed even when work throws.
            service.stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        runInForeground(this, new Runnable() {
            @Override
            public final void run() {
                save(intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME"));
            }
        });
    }

    private void save(String filename) {
        // Only a map that is already registered is saved. With none registered the result is ERROR
        // and the file is left alone.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (destroyed) {
            // A save requested during teardown is skipped and reported as CANCELLED.
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent i = new Intent();
        // The action ends in the result, for example "...AudioCacheSaver.broadcast.SAVED".
        i.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
