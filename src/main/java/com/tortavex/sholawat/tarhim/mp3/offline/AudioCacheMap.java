package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.ActivityThread;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. It is thread-safe, because it is also
 * read and written by background tasks.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Copies every entry of other into this map, replacing this map's entry for the same key. */
    public final void merge(AudioCacheMap other) {
        // The CacheItem objects themselves are shared, so later changes made through either map
        // show in both. The other map's listener and callback are not taken over.
        items.putAll(other.items);
    }

    /** Sets the state of the item, creating it if needed, and tells the status listener. */
    public final void setStatus(String key, CacheItem.CacheState state) {
        // The state is stored before the listener is told, so a listener that calls getState sees
        // the new state.
        obtain(key).state = state;
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call cannot throw.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public final CacheItem.CacheState getState(String key) {
        CacheItem item = find(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public final void setCached(String key, boolean cached) {
        obtain(key).downloaded = cached;
    }

    public final boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    public final boolean hasItem(String key) {
        return find(key) != null;
    }

    /** The item of the key, or the shared empty item when there is none. */
    public final CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public final void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** The absolute path of the key's cached file, or "" when it has none. */
    public final String getFilePath(String key) {
        CacheItem item = find(key);
        // Gives "" rather than null, so callers can test the length, as AudioService does.
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * Stores the path of the key's file. A different old file that still exists is deleted in the
     * background, and the result goes to the delete callback.
     */
    public final void setFilePath(final String key, String path) {
        CacheItem item = obtain(key);
        final String oldPath = item.fileName;
        item.fileName = path;
        // Setting the same path again, or a first path, deletes nothing.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)
                && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public final void onDeleteResult(boolean success) {
                    // Read once into a local for the same reason as the status listener.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onFileDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** The directory that holds the cached audio files. */
    public final String getDirectory() {
        // getExternalFilesDir creates the app's files directory; the audio_cache folder under it
        // is not created here.
        return new File(ActivityThread.currentApplication().getExternalFilesDir(null), "audio_cache")
                .getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the key's URL. When another key already uses it,
     * "-1", "-2", ... is put before the extension until the path is free.
     */
    public final String createFilePath(String key) {
        File directory = new File(getDirectory());
        String fileName = URLUtil.guessFileName(key, null, null);
        int dot = fileName.lastIndexOf('.');
        String base = dot >= 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot >= 0 ? fileName.substring(dot) : "";
        String path = new File(directory, fileName).getAbsolutePath();
        // Only paths recorded in this map count, not files on disk. For example, if another key
        // holds "track.mp3", this tries "track-1.mp3" and then "track-2.mp3"; a name with no dot,
        // such as "stream", becomes "stream-1".
        for (int n = 1; isUsedByOtherKey(path, key); n++) {
            path = new File(directory, base + "-" + n + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isUsedByOtherKey(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // A path held by the same key counts as free, so downloading a track again reuses its
            // own file name.
            if (path.equals(entry.getValue().fileName) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The items as JSON, as the cache file stores them. */
    public final JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // The iteration is weakly consistent: items added by another thread during the loop may or
        // may not be written, and nothing throws.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("downloaded", item.downloaded);
            // A null file name leaves the field out.
            object.put("fileName", item.fileName);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json;
    }

    /**
     * A map holding the items of JSON written by toJson(). An unknown state name throws
     * IllegalArgumentException.
     */
    public static AudioCacheMap fromJson(JSONObject json, DeleteCallback deleteCallback)
            throws JSONException {
        AudioCacheMap map = new AudioCacheMap(deleteCallback);
        // A missing or mistyped field in any entry throws JSONException, so one bad entry fails
        // the whole file.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.downloaded = object.getBoolean("downloaded");
            // An absent field gives back null, matching toJson, which leaves out a null name.
            item.fileName = object.optString("fileName", null);
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            // When a key is repeated in the file, the last entry wins.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    // A null key has no item; playlist entries without a URI are looked up with one.
    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * Not null-safe: ConcurrentHashMap rejects a null key with NullPointerException, so the
     * setters need a real key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            // When two threads create the same key, putIfAbsent keeps one item and the loser
            // adopts the winner's.
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    /** Told the result of deleting a cached file that was replaced. */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }
}
