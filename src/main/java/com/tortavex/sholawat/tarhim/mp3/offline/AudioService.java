/*
 * Owns one MediaPlayer at a time and plays the current track of the bound playlist. Commands
 * arrive as start intents. playCurrent builds and prepares a player for the track, choosing an
 * asset, a cached copy or the item's URI. MediaPlayer callbacks then start playback, advance at a
 * track's end, or retry failed streams up to MAX_RETRIES times. Every state change is mirrored
 * into the playlist and broadcast locally. The static instance lets a playlist loaded elsewhere
 * replace the service's copy on the main thread.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled assets, files and remote URLs. Screens bind to
 * it and send PLAY, PAUSE, STOP, PREV and NEXT; it reports its state, the now-playing text, seeks,
 * track changes and errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Constants are broadcast by name() in the STATE extra, so renaming them changes what
     * receivers see.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.tortavex.sholawat.tarhim.mp3.offline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /** Times a remote track is prepared again after an error before the error is reported. */
    private static final int MAX_RETRIES = 3;
    /** The cache file whose downloaded tracks are played instead of their URLs. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /**
     * Counted up by onError for each retry of a streamed track, and compared against MAX_RETRIES
     * there.
     */
    public int retryCount;
    /**
     * adoptPlaylist posts to the main looper, so swapping the playlist happens on the main thread,
     * not on the loader's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release. Every player query checks it first.
     */
    private boolean prepared;
    private boolean stopRequested;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * The playlist index of currentItem, or -1 before any track has been loaded.
     */
    private int playingIndex = -1;

    /** A playlist loaded from its file replaces the running service's copy of the same playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    /** A playlist rebuilt from the arrays replaces the running service's copy of the same playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    private static void adoptPlaylist(final Playlist fresh) {
        final AudioService service = instance;
        if (service == null || fresh == null) {
            return;
        }
        service.handler.post(() -> {
            Playlist old = service.playlist;
            // Nothing is replaced when there is no playlist, when it is the same object, or when
            // fresh is a different playlist.
            if (old == null || old == fresh || !old.isSameAs(fresh)) {
                return;
            }
            fresh.repeatMode = old.repeatMode;
            fresh.shuffleMode = old.shuffleMode;
            // Shuffle order is not carried over, so a shuffled copy is shuffled again before the
            // current track is looked up.
            if (fresh.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                fresh.shuffle();
            }
            for (int i = 0; i < fresh.size(); i++) {
                // The playing track is found by URI in the new copy. If it is not there, the copy
                // keeps its own current index.
                if (AudioItem.isSameTrack(fresh.getItem(i), service.currentItem)) {
                    fresh.setCurrentIndex(i);
                    service.playingIndex = i;
                    break;
                }
            }
            fresh.playerState = service.state;
            service.playlist = fresh;
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A restart with no intent, or an intent with no action, does nothing.
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // The extra holds a PlayerType ordinal, for example 0 for the first constant.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        }
        switch (action) {
            case ACTION_PLAY:
                // Clears an earlier STOP, so completions and stream errors can again move on or
                // retry.
                stopRequested = false;
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stopRequested = true;
                stop();
                break;
            case ACTION_PREV:
                // previous() and next() return true only when the index moved; otherwise nothing
                // restarts.
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
                break;
            case ACTION_NEXT:
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent();
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track, or starts the track at index (-1: the current one, or the first
     * in play order when there is none).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // With no current index yet, a manual next() picks the first track in play order.
        if (index == -1) {
            if (playlist.getCurrentIndex() == -1) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        // The track counts as loaded when index is the one playing and the items match. For
        // example, with playingIndex 2 and Playing, play(2) does nothing while play(3) starts
        // track 3.
        boolean loaded = index == playingIndex && AudioItem.isSameTrack(currentItem, playlist.getItem(index));
        if (loaded && state == PlaybackState.Paused && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!(loaded && (state == PlaybackState.Playing || state == PlaybackState.Preparing))
                && playlist.isValidIndex(index)) {
            // An invalid index is ignored and playback stays as it was.
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is made, so two players never run at once.
        releasePlayer();
        currentItem = item;
        playingIndex = playlist.getCurrentIndex();
        streaming = false;
        setState(PlaybackState.Preparing);
        // Listeners hear the new title and the track change before preparation ends, while the
        // state is Preparing.
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast("TRACK_CHANGED", null, null);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                try (AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
                // A cached copy is used only when the cache marks it downloaded, its path is not
                // empty, and the file still exists.
                String cached = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
                boolean fromCache = cached.length() > 0 && new File(cached).exists();
                // Only remote tracks that are not cached count as streaming, and only those are
                // retried in onError.
                streaming = item.isRemote() && !fromCache;
                player.setDataSource(fromCache ? cached : item.uri);
            }
            // Preparation runs asynchronously; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same path as player errors: the player stops and an ERROR
            // broadcast is sent.
            reportError(e.getMessage());
        }
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Cleared before release, so no query reaches a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void reportError(String message) {
        // Listeners get STATE_CHANGED with Stopped before the ERROR broadcast.
        stop();
        sendBroadcast("ERROR", "ERROR_MESSAGE", getString(R.string.error_playing_track,
                getNowPlayingText(), message != null ? message : ""));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the playlist's end, or after a STOP, next() is not called and the player stops.
        if (!stopRequested && playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Up to three new attempts are made for a stream, and the fourth failure is reported.
        if (isStreaming() && !stopRequested && retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        } else {
            // The message carries MediaPlayer's codes, for example "(1, -1004)".
            reportError("(" + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so screens reading the playlist see the same value
            // as the broadcast.
            playlist.playerState = newState;
        }
        sendBroadcast("STATE_CHANGED", "STATE", newState.name());
    }

    private Intent newBroadcast(String name) {
        // For example, the name "STATE_CHANGED" gives the action
        // "com.tortavex.sholawat.tarhim.mp3.offline.broadcast.STATE_CHANGED".
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendBroadcast(String name, String extra, String value) {
        Intent intent = newBroadcast(name);
        if (extra != null) {
            intent.putExtra(PREFIX + "extra." + extra, value);
        }
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track the player holds, kept after it stops. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes from a remote URL rather than from the offline cache. */
    public boolean isStreaming() {
        // The streaming flag can outlive a stop, so it counts only while the state is not Stopped.
        return state != PlaybackState.Stopped && streaming;
    }

    /** The track's length in milliseconds, -1 before it is prepared. */
    public int getDuration() {
        // Returns -1 while preparing or after release, when player may be null.
        return prepared ? player.getDuration() : -1;
    }

    /** The play position in milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // Seeks before onPrepared are dropped and nothing is broadcast.
        if (prepared) {
            player.seekTo(millis);
            broadcaster.sendBroadcast(newBroadcast("POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    /** The current track's title, or its URI when it has none; "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setStopRequested(boolean stopRequested) {
        // Set true to make the next completion or stream error stop playback instead of advancing
        // or retrying.
        this.stopRequested = stopRequested;
    }
}
