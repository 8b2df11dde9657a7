/*
 * Runs an Android service that keeps a map of cached audio items, starts downloads through a
 * downloader service, and stores and restores that map through saver, loader and updater services.
 * Commands arrive through onStartCommand or the bound API methods, and results come back as local
 * broadcasts. Four inner receivers turn those results into state changes and into AudioCache
 * broadcasts for clients. The map in use is cacheMap, which belongs to the map file named by
 * currentFile, while a static registry lets a map be handed over to or picked up from the other
 * services by filename. Started downloads are tracked in pendingDownloads and counted in
 * activeDownloads, and a foreground notification stays up until the count falls back to zero, when
 * a changed map is saved.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide registry from map filename to map, shared by every instance of this service. It
     * is null until the first registerCacheMap call, so readers check for null. Because it is a
     * ConcurrentHashMap, it cannot hold null values, and registerCacheMap removes the entry
     * instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the map file a save is running for, or empty when none is. startSaver refuses a
     * second save for the same name until the saver receiver clears this field. A save for a
     * different name overwrites it, so replies for the earlier save no longer match and are
     * ignored.
     */
    private String saveFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the map file a load is running for, or empty. load() skips a request for this same
     * name, and the loader receiver reports CANCELLED, FILE_NOT_FOUND and ERROR only when they
     * match this name.
     */
    private String loaderFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads that were started or reported as DOWNLOADING. An empty set is always
     * replaced by null at every removal site, and isDownloading treats null as no downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only in download() when a download is actually started, and lowered by the end events
     * from both the downloader and the updater. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and removes the foreground notification.
     */
    private int activeDownloads;
    private long lastSaveTime;
    /**
     * Compared with lastSaveTime in isModifiedSinceSave. It is stamped on every status change and
     * after a map is loaded or merged, so these events make the next saveIfChanged write the map.
     */
    private long lastActivityTime;
    /**
     * Filename of the map held in cacheMap, or empty until setCurrentFile runs. Download requests
     * carry it, so replies can be matched to the map they belong to.
     */
    String currentFile = "";
    /**
     * A map filename to load once the running save reports back. It is cleared whenever a load for
     * that name is started.
     */
    private String queuedSaveFilename = "";
    /**
     * When not null, it receives every status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.StatusListener externalStatusListener;

    /**
     * Given to every map this service adopts. A deletion reported by the map becomes a DELETED
     * broadcast with the key and path, and a failed one becomes an ERROR broadcast with a
     * formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at field initialisation, before onCreate has run. onCreate keeps this instance
     * unless it is null or the EMPTY sentinel, and then attaches statusCallback to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached as the statusListener of each map this service adopts. Each change is reported as a
     * local broadcast carrying the state's enum name and the item key, and is then passed on to
     * externalStatusListener.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // This timestamp is what isModifiedSinceSave compares, so any status change marks the
            // map as needing a save.
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.STATUS", state.name());
            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A null or empty filename is ignored. Otherwise the registry is created on first use, and the
     * map is stored under the name, or the entry is dropped when map is null. For example,
     * registerCacheMap("a", null) removes any map stored under "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || !(filename.length() > 0)) {
            // nothing
        } else {
            // Make sure the static map of all cache maps is there.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            // If we have the static map, add the one we got.
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    // No map to store, so remove any one.
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, from the same preferences file and with the same
     * "notfound_" key prefix. An empty name returns false without reading preferences. The
     * filename must not be null, since length() is called on it directly.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                result = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Starts a save of the map in use under currentFile, but only when there has been activity
     * since the last successful save.
     */
    private void saveIfChanged() {
        if (isModifiedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the filename before starting the saver, because the intent carries
     * only the name. Null or empty names and a null map are ignored, and so is a repeat for the
     * save already running. The saver is started as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && (filename.length() > 0) && map != null) {
            if (!filename.equals(saveFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(filename, map);
                intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME", filename);
                saveFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // Lets the AudioCacheUpdater record a download made for a cache map other than the current one.
    private void startUpdater(String audioCacheFilename, String key, String path, Intent sourceIntent) {
        // All three values must be non-empty. If any one is missing, no updater is started and the
        // item is not recorded in the other map.
        if (audioCacheFilename != null && audioCacheFilename.length() > 0
                && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Intent intent = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // Copies the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, into the
            // updater intent first. The three explicit extras below are set afterwards, so they
            // replace any copied values with the same names.
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.KEY", key);
            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && (filename.length() > 0)) {
            // Check if we have the static map of all cache maps. If so, try to find the one
            // the caller asked for.
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Writes the flag that wasNotFound reads back. apply() queues the write asynchronously instead
     * of waiting for it to finish.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && (filename.length() > 0)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Uses a strict comparison, so activity stamped in the same millisecond as the last save
     * counts as already saved.
     */
    private boolean isModifiedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Handles results from the loader. With MERGE_AND_DELETE set, a map loaded from another file
     * is folded into the map in use, and that other file is removed. Without it, the loaded map
     * for currentFile is adopted. CANCELLED, FILE_NOT_FOUND and ERROR are passed on to clients
     * only when they match the load request in loaderFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
                if (filename == null || !(filename.length() > 0)) {
                    // nothing
                } else if (intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService service = AudioCacheService.this;
                    boolean success = false;
                    // Only merge the AudioCacheMap that was loaded if it is not the one of
                    // the currentFile.
                    if (!filename.equals(service.currentFile)) {
                        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                        if (loadedMap != null) {
                            // Fill in all transient fields of the new CacheMap
                            loadedMap.deleteCallback = service.deleteCallback;
                            loadedMap.statusListener = service.statusCallback;
                            // Merge the data of the old CacheMap into the loaded one
                            if (loadedMap != service.cacheMap) {
                                if (service.cacheMap != null) {
                                    loadedMap.merge(service.cacheMap);
                                }
                            }
                            service.cacheMap = loadedMap;
                            // After this call the registry returns the merged map for currentFile.
                            // The entry for the merged-in filename is removed further down.
                            AudioCacheService.registerCacheMap(service.currentFile, service.cacheMap);
                            // Delete the file where we found the CacheMap.
                            File mapFile = getFileStreamPath(filename);
                            String mapFilePath = mapFile.getAbsolutePath();
                            if (mapFile.exists()) {
                                // The deletion result is ignored here. The not-found mark and the
                                // registry removal below happen whether or not the file could be
                                // deleted.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                    }
                                });
                                task.execute(new String[]{mapFilePath});
                            }
                            markNotFound(service, filename);
                            if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            success = true;
                        }
                    }
                    if (success) {
                        // Stamping activity here makes the next saveIfChanged write the merged map
                        // under currentFile.
                        service.lastActivityTime = System.currentTimeMillis();
                        service.broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFile)) {
                    setCurrentFile(filename, true);
                    if (filename.equals(queuedSaveFilename)) {
                        queuedSaveFilename = "";
                    }
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Clearing the pending load name lets load() request the same file again
                    // later.
                    loaderFilename = "";
                }
            } else if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
                // In merge mode a missing file is only recorded, through markNotFound, with no
                // client broadcast. Outside merge mode an error is broadcast, but only for the
                // load that is still pending.
                if (intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
                // Loader errors in merge mode are dropped without any broadcast. Outside merge
                // mode they are reported only for the pending load.
                if (!intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Ignores null and empty names and a repeat of the load already running. Unlike the saver, the
     * loader is started with plain startService. A queued name equal to this one is cleared, so it
     * is not loaded a second time after the running save ends.
     */
    final void load(String filename) {
        if (filename != null && (filename.length() > 0) && !filename.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);
            if (filename.equals(queuedSaveFilename)) {
                queuedSaveFilename = "";
            }
        }
    }

    /**
     * Handles results from the saver for the save named in saveFilename. Each of SAVED, CANCELLED
     * and ERROR clears saveFilename and then starts any queued load. Only SAVED moves
     * lastSaveTime, so after a cancel or an error the map still counts as modified.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // From here on, only activity stamped later than now counts as modified. For
                    // example, a reply at t=2000 means a change stamped at 1500 counts as saved,
                    // while one stamped at 2100 does not.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    saveFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        // load() returns without clearing the queue when the name is already
                        // loading. The explicit clear on the next line keeps such a name from
                        // being retried on a later save reply.
                        load(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }
            } else if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        load(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }
            } else if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        load(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles reports from the updater, which records downloads into a map other than the one in
     * use. SAVED fires any autoplay intent and always broadcasts DOWNLOADED. CANCELLED and ERROR
     * act only on keys that are still pending, and send no client broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PATH");
                    // Fires the PendingIntent carried in the broadcast. CanceledException means
                    // its owner already cancelled it, so there is nothing left to start.
                    if (intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent was canceled; nothing to do.
                            }
                        }
                    }
                    // Only keys still pending lower the counter. For example, if
                    // FileDownloaderReceiver already cleared the key because this map knew the
                    // item, this report only rebroadcasts. If this map did not know the item, the
                    // key is still pending and the count drops here.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamping keeps the counter from going negative. Reaching zero saves a
                        // changed map and, because the flag is true, also removes the foreground
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Built once, on the "audio_cache" channel created in onCreate, and then reused. Each use
     * overwrites the content text, and progress updates set the bar, on the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Because pendingDownloads is a set, adding the same key twice keeps a single entry. This
     * matters because download() and the DOWNLOADING broadcast both add the key.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sends a bare ERROR broadcast with an empty FILE extra and no message, so receivers cannot
     * tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastError, but fills in the item key and a readable
     * message.
     */
    final void broadcastErrorMessage(String fileUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILE", fileUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileUri) {
        Intent intent = new Intent();
        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME", fileUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileUri) {
        Intent intent = new Intent();
        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME", fileUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the FROM_URI and TO_PATH extras, here holding the item key and the path of the
     * deleted file.
     */
    final void broadcastDeleted(String key, String file) {
        Intent intent = new Intent();
        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", key);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileUri, String downloadedFileUri) {
        Intent intent = new Intent();
        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", fileUri);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH", downloadedFileUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fileUri, String destinationPath) {
        Intent intent = new Intent();
        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", fileUri);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the map in use under the given name, which may differ from currentFile. startSaver
     * ignores null and empty names.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file still exists,
     * or when a new download was started. It returns false when there is no map, the URI is empty,
     * or the network is unavailable for an item that was not served from the cache.
     */
    public final boolean download(String fileUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        boolean result = false;
        if (isDownloading(fileUri)) {
            result = true;
        } else {
            if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
                // The cached flag alone is not enough, because the file must still be on disk. If
                // it was removed, the code falls through to a fresh download. With overwrite set,
                // this check is skipped entirely.
                if (!overwrite && cacheMap.isCached(fileUri)) {
                    String filePath = cacheMap.getFilePath(fileUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        setItemStatus(fileUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", fileUri);
                        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
                // When offline, nothing is changed and false is returned, so the item keeps its
                // current status.
                if (!result && NetworkState.isAvailable()) {
                    setItemStatus(fileUri, CacheItem.CacheState.QUEUED);
                    // The cache directory is created before the downloader is told to write into
                    // it. The result of mkdirs is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The path is created, stored in the map, and then read back from the map for
                    // the intent, so the downloader writes to the path the map records.
                    String destinationPath = cacheMap.createFilePath(fileUri);
                    cacheMap.setFilePath(fileUri, destinationPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", fileUri);
                    downloadIntent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH", cacheMap.getFilePath(fileUri));
                    downloadIntent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY", autoplay);
                    // Tags the request with the map it belongs to. FileDownloaderReceiver compares
                    // this tag with currentFile to choose between updating the map in use and
                    // starting the updater for another map.
                    downloadIntent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false here. The overwrite argument only
                    // decides whether the already-cached check above is skipped.
                    downloadIntent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    // The foreground notification is posted and the count raised only for a
                    // download that is started, so its end event takes them down again.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    ++activeDownloads;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // Recorded after the start, so a repeat request for this key returns true at
                    // the top of the method without starting a second download.
                    addPendingDownload(fileUri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * When no map is registered under the name, a fresh map is registered and a load is started,
     * and keepOldMapData has no effect in that branch. Otherwise the registered map takes this
     * service's callbacks and absorbs the map in use when requested. In both branches currentFile
     * is set last.
     */
    final void setCurrentFile(String filename, boolean keepOldMapData) {
        AudioCacheMap tryCacheMap = AudioCacheService.getCacheMap(filename);
        if (tryCacheMap == null) {
            // This is a new file and we do not know about it yet. We will need to load it from
            // disk, if it exists, so create a fresh map for it for now.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            // Start the loader to look for, and if found, load the saved cache map.
            load(filename);
        } else {
            // Fill in all transient fields of the new CacheMap
            tryCacheMap.deleteCallback = deleteCallback;
            tryCacheMap.statusListener = statusCallback;
            // Take all the data from the old CacheMap and move it to the new one.
            if (keepOldMapData && cacheMap != null && tryCacheMap != cacheMap) {
                tryCacheMap.merge(cacheMap);
            }
            cacheMap = tryCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isDownloading(String fileUri) {
        return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
    }

    /**
     * Equivalent to download(key, false, false, null): the cache is checked first, and no autoplay
     * is requested.
     */
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns false without changing anything when there is no map, the key is empty, the network
     * is unavailable, or the item is not cached. A true result means the item was cached. It does
     * not mean the file is already gone, because deletion runs asynchronously and the map is
     * updated in the callback. An empty stored path also returns true while changing nothing.
     */
    public final boolean deleteItem(String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!NetworkState.isAvailable()) {
                result = false;
            } else {
                if (cacheMap.isCached(key)) {
                    String cacheFilePath = cacheMap.getFilePath(key);
                    if (cacheFilePath != null && cacheFilePath.length() > 0) {
                        File file = new File(cacheFilePath);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public final void onDeleteResult(boolean success) {
                                    if (success) {
                                        // On success the item stays in the map, with cached set to
                                        // false and its status set to READY, and clients get a
                                        // DELETED broadcast.
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, cacheFilePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cacheFilePath));
                                    }
                                }
                            });
                            task.execute(new String[]{cacheFilePath});
                        } else {
                            // When the file is already missing, the map is updated at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() when there is no map, as happens after onDestroy.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getFilePath(String key) {
        // Returns an empty string, not null, when there is no map.
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that hands this service instance to the client.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        // The order matters: broadcastManager must exist before any receiver is registered, and on
        // Android O and later the "audio_cache" channel must exist before a notification is posted
        // to it.
        super.onCreate();
        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Create notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Make sure AudioCacheMap is instantiated, and if it is not, create one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        // Create a file downloader receiver and register it
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only once, guarded by its null check. The
            // filters must list every action the matching onReceive handles, otherwise those
            // broadcasts never arrive.
            IntentFilter filter = new IntentFilter("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Create a CacheMap saver receiver and register it
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the pending name at registration means no stale save name can block
                // the first startSaver call.
                saveFilename = "";
            }
        }
        // Create a map loader receiver and register it
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }
        // Create a map updater receiver and register it
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister interface Receivers
        if (downloaderReceiver != null) {
            // Unregistering first means no saver, loader, updater or downloader reply can reach
            // this instance while it is being torn down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save cache map if it has changed
        saveIfChanged();
        // Make sure none of the callbacks can be called again, from any registered map.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // Maps in the static registry outlive this instance. Clearing their callbacks keeps them
        // from calling into a destroyed service.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteCallback = null;
            }
        }
        // With the map gone, the API methods fall back to their defaults: false, an empty string,
        // or CacheItem.empty().
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null, because action.equals is called directly on
        // the action.
        String action = intent.getAction();
        if (action.equals("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.SAVE_CACHE")) {
            // Save cache
            String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
            // An empty or missing filename falls back to currentFile. If ONLY_IF_CHANGED is set
            // and nothing changed since the last save, no save is started. For example, with
            // lastSaveTime 500 and lastActivityTime 400, the save is skipped.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            if (!intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.ONLY_IF_CHANGED", false)
                    || isModifiedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.LOAD_CACHE")) {
            // Load cache
            String filename = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // The same fallback to currentFile applies. load() then ignores an empty name and a
            // repeat of a load already running.
            load(filename);
        } else if (action.equals("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.DOWNLOAD")) {
            // Download an item, if not yet cached
            String fileUri = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY_INTENT");
            download(fileUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
            deleteItem(fileUri);
        }
        // Service was started, now wait for incoming commands
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // No actions to take when client Activity closes
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Have onRebind() called when clients bind again
        return true;
    }

    /**
     * Handles downloader broadcasts. Each broadcast carries the map filename the request was made
     * for, and isCurrentFile is true when that matches currentFile. The actions are tested with
     * separate if statements, but at most one of them can match a given broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String updaterFileUri = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = updaterFileUri != null && updaterFileUri.equals(currentFile);
            if ("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
                // A DOWNLOADING report is handled for the current map, or for an item this map
                // already knows. The key is added to pendingDownloads, where the set keeps a
                // single entry.
                if (fileUri != null && fileUri.length() > 0
                        && (isCurrentFile || cacheMap.hasItem(fileUri))) {
                    String destinationPath = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH");
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fileUri);
                    AudioCacheService.this.broadcastDownloading(fileUri, destinationPath);
                }
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fileUri)) {
                        String destinationPath = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH");
                        cacheMap.setCached(fileUri, true);
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Intent was canceled; nothing to do.
                                }
                            }
                        }
                        // Computed before the key is removed, because isDownloading would return
                        // false afterwards.
                        boolean wasActiveDownload = isCurrentFile || isDownloading(fileUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fileUri, destinationPath);
                        if (wasActiveDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another map, the updater records it in that map.
                    // When this map also knew the item, the pending key was already cleared above,
                    // so the updater's later SAVED report only rebroadcasts.
                    if (!isCurrentFile) {
                        String localFilePath = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH");
                        startUpdater(updaterFileUri, fileUri, localFilePath, intent);
                    }
                }
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && (isCurrentFile || cacheMap.hasItem(fileUri))) {
                    // Missing byte counts default to 0. The int casts keep only the low 32 bits,
                    // so counts above Integer.MAX_VALUE do not map directly onto the progress bar.
                    long bytesWritten = intent.getLongExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TOTAL_BYTES", 0);
                    String destinationPath = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH");
                    String displayFilename = "";
                    // The shown name is the part after the last '/' or, if there is none, after
                    // the last '\\'. For example, "/data/cache/a.mp3" becomes "a.mp3", and a path
                    // with no separator is shown whole.
                    if (destinationPath != null) {
                        int index;
                        index = destinationPath.lastIndexOf('/');
                        if (index < 0) {
                            index = destinationPath.lastIndexOf('\\');
                        }
                        if (index < 0) {
                            displayFilename = destinationPath;
                        } else {
                            displayFilename = destinationPath.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayFilename)
                            .setProgress((int) bytesTotal, (int) bytesWritten, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
                // Besides the current map and known items, keys that are only pending are accepted
                // here. This lets a download that was counted still release its count.
                if (fileUri != null && fileUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fileUri) || isDownloading(fileUri))) {
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isDownloading(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && (isCurrentFile || cacheMap.hasItem(fileUri) || isDownloading(fileUri))) {
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.ERROR_MESSAGE");
                    // Passes on the downloader's message when it has one. Otherwise it sends the
                    // bare ERROR broadcast with no file.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fileUri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentFile || isDownloading(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
