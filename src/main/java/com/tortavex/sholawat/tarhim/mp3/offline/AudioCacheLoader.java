/*
 * Loads a saved cache file into memory on the IntentService worker thread. read() turns the file's
 * JSON into an AudioCacheMap. onHandleIntent registers that map with AudioCacheService under the
 * file name and reports the outcome as a local broadcast whose action ends in the result name. The
 * merge-and-delete flag is not acted on here; it is only echoed back for the receiver.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache file into a map, registers the map under the file's name and broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy, which runs on another thread, and read after the file is parsed. A map
     * finished during teardown is then reported as CANCELLED and not registered.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the app-private cache file. A missing file throws FileNotFoundException; content that
     * is not a cache map throws IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException. onHandleIntent tells
        // that case apart from other read errors.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is buffered in memory in 8192-byte chunks because JSONObject parses
            // only complete text.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // A loaded map starts with no delete callback, so replaced files are deleted without
            // anyone being told.
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), null);
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown state name.
            throw new IOException("Invalid cache file " + filename, e);
        } finally {
            // Runs on success, on bad content and on read errors alike.
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
        // Not used for loading; it is copied into the result broadcast unchanged.
        boolean mergeAndDelete = intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // The check comes after the read, so a read that was already under way is finished but
            // its map is dropped.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                // Registration must come before the LOADED broadcast, so receivers can fetch the
                // map as soon as they hear it.
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file yields FILE_NOT_FOUND
            // and not ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent();
        // The action ends in the result, for example "...AudioCacheLoader.broadcast.LOADED".
        i.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME", filename);
        i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
