/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the Intent action, and reports each outcome as a local broadcast. Every step writes its
 * status both to a volatile field and to private shared preferences, so other components can poll
 * it through readStatus and the isX helpers. The most recent playlist sits in a static field: a
 * successful load or expansion replaces it, expansion reads it as its source, and a save writes it
 * to a file. Cancel requests are handled in onStartCommand on the main thread, which flags the job
 * and marks the current file or expander cancelled, and onHandleIntent checks those flags after
 * each step.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Jobs run serially on the worker thread, while onStartCommand and onDestroy run on the main
 * thread and touch the same file, expander and cancelled fields, which is why those fields are
 * volatile.
 */
public class Audio419261_PlaylistManager extends IntentService {
    // Extras use a prefix without the "Audio419261." part
    private static final String EXTRA_PREFIX =
            "com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.";

    // Action constants
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Extra key to specify the maximum age of the file to be loaded, in milliseconds.
     * Files older than this value are considered stale (expired) and discarded.
     * Default value: 24 * 60 * 60 * 1000 milliseconds (i.e. one 24 hour period).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String SHARED_PREF_NAME =
            "com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /* Broadcast action constants */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before either is sent.
     */
    volatile private PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * File object of the load or save in progress; it is replaced when each one starts and left in
     * place afterwards, so onDestroy and a cancel request act on the most recent one.
     */
    private volatile Playlist.PlaylistFile file;
    /**
     * Set only by expansion and kept afterwards, so a later load also reports cancellation if this
     * expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so every later job handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with getLoaded and setLoaded
     * callers.
     */
    private static Playlist loaded;

    // required empty public constructor
    public Audio419261_PlaylistManager() {
        // String passed to the superclass constructor is used only for debugging
        super("Audio419261_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the age check, so the one-day default in onHandleIntent
     * applies only to intents that lack this extra.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // explicit Intent
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio419261_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L
        );
        return intent;
    }

    /**
     * Returns null on cancellation, read failure, staleness or an exception, and the playlist
     * otherwise. For example, maxAge 86,400,000 with a file modified 90,000,000 ms ago gives
     * STALE; a lastModified in the future gives a negative age, also STALE. On success the status
     * becomes FRESH and AudioService is told before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        file = new Playlist.PlaylistFile();
        if (file != null) {
            try {
                // Taken before reading, so time spent in load does not add to the file's age.
                final long now = System.currentTimeMillis();

                file.load(this, filename);

                // Status is left at LOADING here; onHandleIntent then reports cancellation, or a
                // not-loaded broadcast carrying LOADING for a failed read.
                if (file.isCancelled() ||
                        file.state == Playlist.PlaylistFile.FileState.FAILED) {
                    return result;
                }

                final long age = now - file.lastModified;
                // A maxAge of zero or below turns the staleness check off.
                if (maxAge > 0) {
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                }

                result = new Playlist(file, this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;

            } catch (FileNotFoundException fnfe) {
                // Caught before the general IOException because it is a subclass, so a missing
                // file is recorded as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Retrieves the stored status of this service.
     *
     * @param manager context, for accessing shared preferences with which to determine
     *                the stored status
     * @return the stored status, or {@link PlaylistManagerStatus#UNKNOWN} if no status
     * was found in shared preferences
     * @see PlaylistManagerStatus
     */
    static PlaylistManagerStatus readStatus(ContextWrapper manager) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = manager.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS_KEY)) {
                // The stored name is parsed with valueOf, which throws IllegalArgumentException
                // for a string that is not a constant of the enum.
                result = PlaylistManagerStatus.valueOf(
                        prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * A static method, so the static action and broadcast constants above can call it during class
     * initialisation.
     */
    public static String getActionPrefix() {
        return "com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.";
    }

    /**
     * Replaces the playlist that ACTION_SAVE writes and ACTION_EXPAND expands.
     */
    static void setLoaded(Playlist loaded) {
        Audio419261_PlaylistManager.loaded = loaded;
    }

    /**
     * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
     * broadcast. Otherwise the file is written through a buffered data stream; the inner catch
     * marks it FAILED and rethrows, and the outer catch logs and falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);

        file = new Playlist.PlaylistFile(playlist);
        if (file == null) {
            return;
        }

        try {
            // Pre-set file state to ACTIVE (with respect to the write operation)
            file.state = Playlist.PlaylistFile.FileState.ACTIVE;

            DataOutputStream dos = null;
            try {
                // MODE_PRIVATE writes into the app's private files directory and replaces any
                // existing file of that name.
                FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE);
                dos = new DataOutputStream(new BufferedOutputStream(fos));
                file.write(dos);

                file.state = Playlist.PlaylistFile.FileState.DONE;

            } catch (IOException ioe) {
                // Mark the write operation as failed
                file.state = Playlist.PlaylistFile.FileState.FAILED;
                throw ioe;
            } finally {
                // Flush runs in a try and close in its finally, so the stream is closed even when
                // flush throws; an exception from either reaches the outer catch.
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }

            // Reached only when write, flush and close all succeeded.
            setStatus(PlaylistManagerStatus.SAVED);
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_SAVED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(result);
            return;

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus called from another thread after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        // Persist the new status of this service
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current field, so callers call setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getLoaded() {
        return loaded;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistManagerStatus.LOADING ||
                currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus currentStatus = readStatus(context);
        // EXPANDING counts as saving too, since an expansion can end with a save.
        return currentStatus == PlaylistManagerStatus.SAVING ||
                currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the file state is left alone so a running write is not marked cancelled;
        // otherwise only an IDLE or ACTIVE file becomes CANCELLED, and DONE or FAILED are kept.
        if (status != PlaylistManagerStatus.SAVING) {
            if (file != null) {
                // Cancel the unfinished file operation
                if (file.state == Playlist.PlaylistFile.FileState.IDLE ||
                        file.state == Playlist.PlaylistFile.FileState.ACTIVE) {
                    file.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // Cancel unfinished expanders
            if (expander.state == Playlist.PlaylistExpander.BuilderState.IDLE ||
                    expander.state == Playlist.PlaylistExpander.BuilderState.ACTIVE) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checks run in this order: the cancel flag, then file or expander cancellation, then
            // the result, so a playlist read just before a cancel is discarded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 /* One day */);

                // Rejected before any file access, with the error broadcast carrying
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if ((file != null && file.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast, so receivers that call
                        // getLoaded see this playlist.
                        loaded = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING after a failed read.
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(result);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Snapshot of the static field, so a setLoaded call during expansion does not
                // change the source playlist.
                final Playlist p = loaded;

                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                Playlist playlist = null;
                boolean saveAfterExpanding = false;

                if (p != null) {
                    playlistId = p.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only with the flag set and a filename other than the
                    // empty string; savePlaylist still checks for null.
                    saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Published to the field before tracks are added and built, so a
                            // cancel request or onDestroy can reach it while it works. It takes
                            // the source's id and title, and the lines below copy the remaining
                            // settings.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.directory = p.directory;
                                expander.description = p.description;
                                expander.prefix = p.prefix;
                                expander.sortOrder = p.sortOrder;
                                expander.repeatMode = p.repeatMode;
                                expander.shuffleMode = p.shuffleMode;

                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Checked before the result, so a cancelled expansion discards any playlist it
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is notified before the static field changes and before the
                    // broadcast.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        loaded = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }

                    // Runs in the same job, so the status moves from EXPANDED to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever the static field holds; a null playlist ends as ERROR_SAVING.
                savePlaylist(loaded, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do: onStartCommand handles actions CANCEL
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (file != null) {
                    file.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
