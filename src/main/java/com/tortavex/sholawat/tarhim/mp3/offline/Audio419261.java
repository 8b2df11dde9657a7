/*
 * Runs a playlist screen for bundled audio tracks. It sends play, pause, seek and track commands
 * to a bound AudioService as start intents, and mirrors that service's state from local broadcasts
 * into a seek bar, time labels, a title and the play and pause buttons. The playlist is either
 * built in onCreate from four parallel resource arrays or loaded, expanded and saved by
 * Audio419261_PlaylistManager, whose result is read from its static getLoaded after a broadcast.
 * onStart binds the player and cache services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. A background CacheSyncTask reconciles cache entries with files on
 * storage.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and receives row taps and long
 * presses from PlaylistAdapter, so playlistItemSelected and createContextMenu below are the
 * adapter's entry points. It owns the Playlist shown on screen. That object can become the very
 * instance AudioService holds once onServiceConnected finds that both describe the same list.
 */
public class Audio419261 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created and registered in onStart and unregistered in onStop, so player updates are only
     * applied while the activity is started. refreshPlaybackUi, called in onStart and on
     * connection, catches up on anything missed in between.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped until the service is bound, and also while it holds a
            // different playlist, so playback of another screen's list never repaints these
            // controls.
            if (!Audio419261.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.STATE");
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for any other string, including a missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // The service has picked a track but audio has not begun, so the pause button
                    // and the new title are shown at once, and the bar and elapsed time reset to
                    // zero for the new track.
                    case Preparing:
                        if (Audio419261.this.audioService != null) {
                            Audio419261.this.setTrackTitle(Audio419261.this.audioService.getNowPlayingText());
                        }
                        Audio419261.this.updatePlayPauseButtons(true);
                        Audio419261.this.stopTitleBlink();
                        if (Audio419261.this.seekBar != null) {
                            Audio419261.this.seekBar.setProgress(0);
                        }
                        Audio419261.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a broadcast arriving before
                        // refreshPlaybackUi runs again would otherwise find no bar to reset.
                        if (Audio419261.this.seekBar == null) {
                            Audio419261.this.seekBar = (SeekBar) Audio419261.this.findViewById(R.id.seekbar);
                        }
                        if (Audio419261.this.seekBar != null) {
                            Audio419261.this.seekBar.setProgress(0);
                        }
                        Audio419261.this.setCurrentTimeText("0:00");
                        Audio419261.this.updatePlayPauseButtons(false);
                        Audio419261.this.stopTitleBlink();
                        // A track title is blanked on stop, but the no-track text is left in
                        // place; the same test in the NOW_PLAYING_TEXT_CHANGED branch keeps a
                        // later text broadcast from refilling the title.
                        if (Audio419261.this.statusText != null && !Audio419261.this.statusText.equals(Audio419261.this.getString(R.string.no_track))) {
                            Audio419261.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position afresh. Because the
                        // service now reports playing, it also posts progressUpdater to move the
                        // bar each second.
                        Audio419261.this.refreshPlaybackUi();
                        Audio419261.this.updatePlayPauseButtons(true);
                        Audio419261.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio419261.this.updatePlayPauseButtons(false);
                        // A paused track is shown by blinking the elapsed-time label; the
                        // Preparing, Stopped and Playing branches all end the blink.
                        Audio419261.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so anything a row shows about the
                // playlist is rebuilt with the new state.
                RecyclerView.Adapter adapter = Audio419261.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio419261.this.seekBar != null) {
                    // The position is in the same unit as the duration that refreshPlaybackUi sets
                    // as the bar's maximum, so it can be written to the bar directly; a missing
                    // extra gives 0.
                    int position = intent.getIntExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.SEEK_POSITION", 0);
                    Audio419261.this.seekBar.setProgress(position);
                    Audio419261.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // replaced by an empty title while the service is stopped and a track title is on
                // screen, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio419261.this.getString(R.string.no_track);
                } else if (Audio419261.this.audioService != null && Audio419261.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio419261.this.statusText != null && !Audio419261.this.statusText.equals(Audio419261.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio419261.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR changes anything here: its message replaces the title, and a null message
            // leaves the title as it was. TRACK_CHANGED and any other action end without effect.
            if (!"com.tortavex.sholawat.tarhim.mp3.offline.broadcast.TRACK_CHANGED".equals(action) && "com.tortavex.sholawat.tarhim.mp3.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio419261.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio419261_PlaylistManager. The broadcasts carry no playlist; the result is taken from the
     * manager's static getLoaded, so each branch reads it only after its broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service is bound and either holds no
                // playlist or holds one isSameAs the old this.playlist. It is computed before
                // this.playlist is replaced, so the comparison uses the list the screen showed
                // until now. A service playing some other list keeps that list.
                boolean updateService = true;
                if (Audio419261.this.audioService == null || (Audio419261.this.audioService.getPlaylist() != null && !Audio419261.this.audioService.getPlaylist().isSameAs(Audio419261.this.playlist))) {
                    updateService = false;
                }
                // The modes are read before the loaded list replaces this.playlist and are then
                // written onto it, so the saved preferences win over whatever modes the stored
                // file held.
                Playlist.RepeatMode repeatMode = Audio419261.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio419261.this.getShuffleMode();
                Playlist loaded = Audio419261_PlaylistManager.getLoaded();
                if (loaded != null) {
                    Audio419261.this.playlist = loaded;
                    Audio419261.this.playlist.repeatMode = repeatMode;
                    Audio419261.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the loaded list already
                    // carries the service's current index and player state when the adapter draws
                    // it.
                    Audio419261.this.syncServicePlaylist(Audio419261.this.playlist);
                    Audio419261.this.refreshList();
                    Audio419261.this.updateShuffleIcon(Audio419261.this.getShuffleMode());
                    Audio419261.this.updateRepeatIcon(Audio419261.this.getRepeatMode());
                    // Saving again stores the file with the preferred modes just applied. The
                    // EXPANDED branch has no save call because expandPlaylist asks the manager to
                    // save after expanding.
                    Audio419261.this.savePlaylist();
                    if (updateService) {
                        Audio419261.this.audioService.setPlaylist(Audio419261.this.playlist);
                        Audio419261.this.audioService.retryCount = 0;
                    }
                    Audio419261.this.refreshPlaybackUi();
                    // A paused track keeps blinking once the list has been swapped and the
                    // controls refreshed.
                    if (Audio419261.this.audioService != null && Audio419261.this.isPlayingThisPlaylist() && Audio419261.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio419261.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable playlist file was found, so the list is rebuilt from the resource
                // arrays through an expand request, whose result comes back as PLAYLIST_EXPANDED.
                Audio419261.this.expandPlaylist();
                return;
            }
            if ("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio419261.this.audioService == null || (Audio419261.this.audioService.getPlaylist() != null && !Audio419261.this.audioService.getPlaylist().isSameAs(Audio419261.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode2 = Audio419261.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio419261.this.getShuffleMode();
                Playlist loaded2 = Audio419261_PlaylistManager.getLoaded();
                if (loaded2 != null) {
                    Audio419261.this.playlist = loaded2;
                    Audio419261.this.playlist.repeatMode = repeatMode2;
                    Audio419261.this.playlist.shuffleMode = shuffleMode2;
                    Audio419261.this.syncServicePlaylist(Audio419261.this.playlist);
                    Audio419261.this.refreshList();
                    Audio419261.this.updateShuffleIcon(Audio419261.this.getShuffleMode());
                    Audio419261.this.updateRepeatIcon(Audio419261.this.getRepeatMode());
                    if (updateService) {
                        Audio419261.this.audioService.setPlaylist(Audio419261.this.playlist);
                        Audio419261.this.audioService.retryCount = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist was obtained, so a null
                // getLoaded still ends the animation.
                Audio419261.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR with a STATUS extra is examined. ERROR_EXPANDING stops the refresh
            // spinner, while ERROR_SAVING, ERROR_LOADING and other statuses change nothing.
            // valueOf throws if the status is not a PlaylistManagerStatus name.
            if (!"com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio419261.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.tortavex.sholawat.tarhim.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tortavex.sholawat.tarhim.mp3.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable uses it to decide whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for a track. With a title, it appends whichever of artist, album and
     * year are non-empty, comma separated inside parentheses; for example, title "Song", an empty
     * artist, album "Live" and year "1999" give "Song (Live, 1999)". Remote items add their uri
     * after a space. Without a title the uri alone is used. The result is always wrapped in the
     * listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        String result = "";
        if (audioItem != null && (text = audioItem.title) != null && text.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            result = audioItem.isRemote() ? (text.length() > 0 ? text + " " : text) + audioItem.uri : text;
        } else if (audioItem != null && (text = audioItem.uri) != null && text.length() > 0) {
            result = audioItem.uri;
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types that saveWithPermission and
     * onRequestPermissionsResult pass; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelResId);
    }

    /**
     * Changing system sounds needs WRITE_SETTINGS access, which from API 23 the user grants on a
     * system settings screen; on older releases it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false while the cache service is unbound or the name is null or empty, so
     * CacheSyncTask treats such entries as having no file on storage.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Starts a rebuild of the list from resources. A playlist holding the path, the AUTOMATIC
     * source, the current modes and this class name as its id is stored with setLoaded before the
     * service starts. The intent carries the four resource array ids, the target file name and a
     * request to save after expanding. The refresh spinner is started, or queued until the menu
     * exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio419261_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio419261/playlist_851278_622955_419261";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio419261_PlaylistManager.setLoaded(playlistBuilder.build());
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio419261_track_files);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio419261_track_titles);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio419261_track_descriptions);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio419261_track_types);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.FILENAME", "Audio419261_playlist.json");
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIcon();
    }

    /**
     * Binds this.playlist to the list: the adapter is created on first use, and the playlist is
     * swapped into it afterwards. It then scrolls back to the row savePosition stored and handles
     * auto-play, where a track index from the launch intent wins over shouldAutoPlay. Nothing
     * plays when the service is already playing, or is paused on this same playlist, so a running
     * or resumable track is not cut off.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // getPreferences is this activity's own preference file, separate from the shared file
        // getPrefs opens; it holds the scroll row, player state and current track written by
        // savePosition.
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        // Returning before the auto-play code leaves pendingAutoPlayTrack and shouldAutoPlay
        // untouched, so onServiceConnected can act on them once the service binds.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.pendingAutoPlayTrack >= 0) {
            boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Example: if the service is paused on another screen's list, sameAsService is false
            // and the requested track starts. If it is paused on this list, nothing is started and
            // the user resumes instead.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                playTrackAt(this.pendingAutoPlayTrack);
            }
            // The pending index is consumed even when nothing was started, so a later refresh does
            // not replay it.
            this.pendingAutoPlayTrack = -1;
        } else {
            if (!this.shouldAutoPlay) {
                return;
            }
            boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                playTrackAt(0);
            }
        }
        this.shouldAutoPlay = false;
    }

    /**
     * Named preference file opened by name, so any code using the same name shares it; it stores
     * REPEAT_MODE and PLAYLIST_MODE as enum constant names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.tortavex.sholawat.tarhim.mp3.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With a preference file, the stored name, or OFF by default, is returned and is never null;
     * the fallbacks to the playlist, then the service, then OFF apply only when getPrefs returns
     * null. A stored name that is not a RepeatMode constant makes valueOf throw; setRepeatMode
     * writes name(), so its own values read back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode using PLAYLIST_MODE and defaulting to SEQUENTIAL; the fallbacks apply
     * only without a preference file.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE; the
     * ringtone menu and the ringtone action both depend on this.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null uri other than the last stream whose stats could not be read, so
     * onPrepareDialog skips a new network request for a stream that just failed; null gives false.
     */
    private boolean isNewTrackHtml(String str) {
        return str != null && !str.equals(this.lastTrackHtml);
    }

    /**
     * The gate used by the receivers, buttons and seek bar: true only when the service is bound
     * and holds a playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A max age of 0 makes the manager load the file whatever its age; onCreate passes one day in
     * the other case.
     */
    private void loadPlaylistFile(long j) {
        Intent intent = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.action.LOAD", null, this, Audio419261_PlaylistManager.class);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.FILENAME", "Audio419261_playlist.json");
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Marks the track current in this.playlist, then fetches the item through the adapter's
     * playlist, which after onServiceConnected may be the service's object. If the row has no item
     * or the service is not bound, it returns with the index already moved. Otherwise it hands the
     * playlist to the service, clears any stop request and sends the play action with the index as
     * a started-service intent, so playback continues after unbinding.
     */
    private void playTrackAt(int i) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(i) : null;
        } else {
            audioItem = null;
        }
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        this.audioService.setStopRequested(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TRACK_INDEX", i);
        startService(intent);
        // Clearing the cached title view makes setTrackTitle look the view up again, and makes
        // refreshPlaybackUi treat the title as unset, so the new track's text is written.
        this.trackTitleView = null;
        if (this.serviceBound) {
            refreshPlaybackUi();
        } else {
            // When the service is not yet bound, the same play intent is used to bind, and
            // serviceBindRequested stops onStart from issuing a second bind; onServiceConnected
            // then refreshes the controls.
            this.serviceBindRequested = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService == null || playlist == null) {
            return;
        }
        // The service's old list is compared field by field with this.playlist, which both callers
        // have already replaced with the new list; the same object counts as equal and a null
        // this.playlist counts as different.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist current = this.playlist;
            boolean equal = true;
            if (current != servicePlaylist) {
                if (current != null) {
                    if (!ObjectUtils.equal(servicePlaylist.path, current.path) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.source, current.source) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.state, current.state)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        equal = false;
                    }
                } else {
                    equal = false;
                }
            }
            // On a difference, the new list is adopted only if it isSameAs the service's list, so
            // a service playing another screen's playlist is left alone and not handed this one.
            if (!equal) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }
                // The service's index is kept when its item is the track the service is on.
                // Otherwise the service's current item is searched in the new list, first by
                // equals and then by uri ignoring case; for example, a current uri "Track1.mp3"
                // matched against items whose fourth uri is "track1.mp3" gives index 3.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        if (playlist.items != null) {
                            int size = playlist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (currentItem.equals(playlist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String uri = currentItem.uri;
                            if (playlist.items != null && uri != null) {
                                int size = playlist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (uri.equalsIgnoreCase(playlist.items.get(n).uri)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index of -1, from no current item or no match, leaves the new list's own
                // current index unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state, which savePosition later
            // writes out.
            playlist.playerState = this.audioService.getState();
        }
        // Also reached when the service held no playlist; as at every setPlaylist call in this
        // class, the retry count is reset to 0 when a list is handed over.
        this.audioService.setPlaylist(playlist);
        this.audioService.retryCount = 0;
    }

    /**
     * Repaints all controls from the service, looking up the seek bar each time because onStop
     * clears it. When the service plays this playlist and is prepared, the max, progress, both
     * times and possibly the title come from it; when it is not yet prepared, only the progress is
     * zeroed. Otherwise the controls are disabled and reset and the no-track title is shown.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the title view must be looked up again, no
                    // title is set, or the no-track text is shown, so an error message written by
                    // the ERROR broadcast stays visible.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText = "0:00";
                    // A position of -1 from the service leaves the bar at zero and shows "0:00";
                    // the total time follows the same rule for a duration of -1.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service keeps
                        // playing, so the bar advances on its own during playback.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on every refresh, and only user drags act. A drag
                // seeks the service when it plays this playlist and always updates the
                // elapsed-time text.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio419261.this.audioService != null) {
                            if (Audio419261.this.isPlayingThisPlaylist()) {
                                Audio419261.this.audioService.seekTo(progress);
                            }
                            Audio419261.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // When the service is unbound or playing another list, every control is reset so this
            // screen shows no track, and any pause blink is stopped.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Records which sound type and track are waiting for access, then asks the user. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes the save if access was granted. Cancel, back or any other result clears both pending
     * values.
     */
    private void requestWriteSettingsPermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingTrackIndex = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i3) {
                switch (i3) {
                    // Any outcome other than the two buttons clears the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio419261.this.pendingRequestCode = -1;
                        Audio419261.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tortavex.sholawat.tarhim.mp3.offline"));
                        Audio419261.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio419261.this.pendingRequestCode = -1;
                        Audio419261.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                Audio419261.this.pendingRequestCode = -1;
                Audio419261.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The playlist to save is passed through setLoaded, not the intent, and is stored before
     * startService so it is in place when the manager handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.action.SAVE", null, this, Audio419261_PlaylistManager.class);
        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.FILENAME", "Audio419261_playlist.json");
        Audio419261_PlaylistManager.setLoaded(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state and current index, in this activity's preferences. commit writes synchronously, so the
     * values are on disk before onPause returns. Nothing is stored before the layout manager
     * exists.
     */
    private void savePosition() {
        int i;
        SharedPreferences.Editor edit;
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                i = 0;
            } else {
                i = findFirstCompletelyVisibleItemPosition;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null && (edit = preferences.edit()) != null) {
                edit.putInt("listIndex", i);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm, and the same code serves as the
     * permission request code. Without storage permission, it either explains first and requests
     * on OK using the pending code, or requests at once; onRequestPermissionsResult then sets the
     * sound. With permission, the sound is set here and both pending values are cleared.
     */
    private void saveWithPermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingTrackIndex = i2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i3) {
                        switch (i3) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio419261.this.pendingRequestCode = -1;
                                Audio419261.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio419261.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio419261.this.pendingRequestCode);
                                return;
                            default:
                                Audio419261.this.pendingRequestCode = -1;
                                Audio419261.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio419261.this.pendingRequestCode = -1;
                        Audio419261.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, i);
                return;
            }
        }
        // Reached only with storage permission already granted; an unknown code sets nothing but
        // still clears the pending values.
        switch (i) {
            case 1:
                setAsSound(i2, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(i2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(i2, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage. An index outside the playlist gives the could-not-get-item
     * toast, a live stream gives a refusal naming the sound type, and a ringtone is refused when
     * isPhoneDevice is false. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int i, int i2) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(i)) {
                    audioItem = this.playlist.getItem(i);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(i2)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneDevice() && i2 == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(i2)), Toast.LENGTH_LONG).show();
    }

    /**
     * Caches the elapsed-time view on first use; if the layout lacks that view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * Applies the mode to the service, the on-screen playlist, the icon and the shared
     * preferences, in that order; a null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this.playlist and gives the service's list the same order
     * when the sizes match, for example 12 items in both, or when the service list is empty; with
     * 12 items against 10, the service list is shuffled on its own. Switching to SEQUENTIAL sets
     * the mode on both lists without touching the order. The choice is persisted as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                if (this.playlist != null && this.playlist.shuffleOrder != null && (playlist.items == null || playlist.items.size() == 0 || this.playlist.shuffleOrder.size() == playlist.items.size())) {
                    playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * statusText mirrors the title, so onSaveInstanceState keeps it and the Stopped and refresh
     * checks can compare it against the no-track string.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers dismissal with back.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Posts its work to mainHandler, so it runs on the UI thread whichever thread the load
     * callback used. It closes progress dialog 3, fills the track info fields that onPrepareDialog
     * reads, and opens dialog 2. Stats count as absent when they are null or the very object
     * ListenerStats.empty() returns.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.pendingTask = null;
        this.pendingInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    String str;
                    Audio419261.this.removeDialog(3);
                    if (listenerStats == null || listenerStats == ListenerStats.empty()) {
                        Audio419261.this.trackInfoTitle = audioItem.title;
                        str = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        // With a server title, the dialog title becomes the track title, a blank
                        // line, then the server title.
                        Audio419261.this.trackInfoTitle = listenerStats.getServerTitle().length() > 0 ? audioItem.title + property + property + listenerStats.getServerTitle() : audioItem.title;
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate follow, one per line.
                        sb.append(Audio419261.this.getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(property);
                        sb.append(Audio419261.this.getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.listenerLimit));
                        sb.append(property);
                        sb.append(Audio419261.this.getString(R.string.metadata_peak_listeners, listenerStats.peakListeners));
                        sb.append(property);
                        sb.append(Audio419261.this.getString(R.string.metadata_max_listeners, listenerStats.maxListeners));
                        sb.append(property);
                        sb.append(Audio419261.this.getString(R.string.metadata_bitrate, listenerStats.bitrate));
                        str = sb.toString();
                    }
                    Audio419261.this.trackInfoShoutcast = str;
                    Audio419261.this.trackInfoArtist = "";
                    Audio419261.this.trackInfoAlbum = "";
                    Audio419261.this.trackInfoYear = "";
                    Audio419261.this.trackInfoDescription = audioItem.description;
                    Audio419261.this.trackInfoScrollY = 0;
                    Audio419261.this.showingTrackInfo = true;
                    Audio419261.this.showDialog(2);
                    Audio419261.this.isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick successive mode changes update a single
     * toast instead of queuing several.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Collapsing the refresh item's action view ends the spinner, and clearing
     * startProgressWhenReady keeps onCreateOptionsMenu from starting it again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The blinking flag ensures only one delayed run is posted, however often a pause is reported.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            DelayedBlinker blinker = this.titleBlinker;
            if (!blinker.blinking) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.delayMillis);
                blinker.blinking = true;
            }
        }
    }

    /**
     * Acts only when the elapsed-time view has already been found, and leaves that view visible
     * whatever phase the blink was in.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            DelayedBlinker blinker = this.titleBlinker;
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.blinking = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button appears only when playing is true and the service holds this playlist;
     * otherwise the play button shows, so the two are shown one at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu; before that, the request is
     * remembered in startProgressWhenReady and replayed there.
     */
    private void updateRefreshIcon() {
        boolean z;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            z = false;
        } else {
            z = true;
        }
        this.startProgressWhenReady = z;
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS the plain icon, both ending in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int i;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    i = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only recolors it to the active color; SEQUENTIAL
     * restores the shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int i;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    i = this.inactiveColor;
                    break;
                case SHUFFLE:
                    i = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A color of -1 asks for the foreground color of the theme named by the toolbar_theme
     * attribute; when no such theme exists, the previous activeColor is kept. The inactive color
     * is that theme's dimmed form of the active one, or equal to it without a theme. Transport
     * buttons, title and times take the active color, and the shuffle and repeat indicators the
     * inactive one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.obtainTheme(this, themeResId), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio419261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. Its result code is not consulted;
     * access is checked again instead, and when granted the pending save continues, which may
     * still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and its current index, or 0 with no playlist. Prev and
     * next go through the service only when it plays this list; otherwise they just move the
     * selection inside this.playlist and redraw the rows. The shuffle indicator toggles, and the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
     * step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row position, as createContextMenu
     * adds them. Groups 1 to 3 set a system sound, going through write-settings access first when
     * needed. Group 4 shares, 6 shows track info, 11 to 13 download or cancel, 14 to 18 control
     * playback, and 19 deletes the cached item. A disabled group is still reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position, so the item goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String describeTrack = describeTrack(audioItem);
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to, AppInfo.getAppName(this, this.appStringId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, describeTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play: a play intent with the row index, playlist id, manager prefix,
            // title and a pending reload of the playlist file is wrapped in a PendingIntent and
            // handed to the cache download. Each PendingIntent gets its own code from
            // RequestCodeSource, so the system keeps them apart. Without a bound cache service,
            // the same request is sent by intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodeSource.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent2 = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TRACK_INDEX", itemId);
                        intent2.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent2.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent2.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio419261_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TITLE", title);
                        }
                        Intent newLoadIntent = Audio419261_PlaylistManager.newLoadIntent(this, "Audio419261_playlist.json");
                        intent2.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeSource.next(), newLoadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, playRequestCode, intent2, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent intent3 = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", audioItem.uri);
                            intent3.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY", true);
                            intent3.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY_INTENT", service);
                            startService(intent3);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Live streams and items that are not downloadable are ignored. A bound cache
                    // service queues the download directly; otherwise an intent with AUTOPLAY
                    // false is sent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent4 = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", audioItem.uri);
                        intent4.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUTOPLAY", false);
                        startService(intent4);
                        return true;
                    }
                }
                return true;
            case 13:
                // Only a queued or downloading entry is cancelled; the cancel intent carries the
                // uri, the time of the request and the cache file in use. Other states, or an
                // unbound cache service, do nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService audioCacheService = this.audioCacheService;
                        String key = audioItem.uri;
                        if (audioCacheService.cacheMap != null && key != null && key.length() > 0) {
                            CacheItem.CacheState state = audioCacheService.cacheMap.getState(key);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent intent5 = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent5.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", key);
                                intent5.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
                                intent5.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(intent5);
                                return true;
                            }
                        }
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both start the row's track.
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause, like stop below, acts only when the row is the current track of the list
                // the service is playing; the retry count and stop-requested flag are reset before
                // the action is sent.
                if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setStopRequested(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setStopRequested(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            // Restarting the current track seeks to 0 and clears its saved progress; for any other
            // row only the saved progress is cleared, which needs the cache service. Rows redraw
            // only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setStopRequested(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the row's cached item through the bound cache service, or by intent when
            // that service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent intent6 = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent6.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", audioItem.uri);
                        startService(intent6);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the controls and the list, and restores dialog and title state from the bundle. It
     * then picks the playlist source: if the manager is already loading, its broadcast supplies
     * the list later; an expandable playlist is loaded from its file; otherwise the list is built
     * synchronously from resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean gettingTrackInfo = false;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio419261_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appStringId == -1) {
            this.appStringId = AppInfo.getAppNameResId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The stream uri whose stats failed is kept across recreation, so that failed request
            // is not repeated.
            this.lastTrackHtml = bundle.getString("LastBad7Html");
            // A non-null item means a metadata load was under way. gettingTrackInfo then forces a
            // fresh playlist load below, and dialog 3, restored by the activity's managed-dialog
            // state, starts the load again in onPrepareDialog.
            this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launch extra AutoPlayTrack names a row to start once the list and the service are
            // both ready; -1 means none.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.shouldAutoPlay = false;
        // When the manager is already loading, for example after recreation, no second request is
        // sent; the result arrives through the receiver registered in onStart.
        if (!Audio419261_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is shown or pending, the playlist is reloaded whatever its age,
                // with 0; otherwise a file younger than one day is reused.
                loadPlaylistFile((this.showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio419261/playlist_851278_622955_419261";
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio419261_track_files);
                String[] titles = resources.getStringArray(R.array.Audio419261_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio419261_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio419261_track_types);
                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.LOADING;
                boolean cancelled = false;
                // The four arrays are parallel, with row i taking the file, title, description and
                // type at position i. Any length mismatch, such as 5 files with 4 titles, leaves
                // items null and the built playlist without tracks.
                if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                    playlistBuilder.items = new ArrayList<>(files.length);
                    int length = files.length;
                    for (int i = 0; i < length; i++) {
                        if (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String file = files[i];
                        // Each type string must name an AudioItemType constant, or valueOf throws
                        // and onCreate fails.
                        AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(types[i]);
                        AudioItem.AudioItemBuilder audioItemBuilder = new AudioItem.AudioItemBuilder();
                        audioItemBuilder.uri = file;
                        audioItemBuilder.title = titles[i];
                        audioItemBuilder.description = descriptions[i];
                        audioItemBuilder.type = type;
                        playlistBuilder.items.add(audioItemBuilder.build());
                    }
                }
                if (!cancelled) {
                    // The timestamp and LOADED state are set only when building ran to the end.
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.LOADED;
                }
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                this.playlist = playlistBuilder.build();
                // The service is not bound yet, so refreshList only fills the list here; auto-play
                // waits for onServiceConnected.
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Without saved state, the expandable flag is computed afresh; with saved state,
                // the restored values stand.
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio419261_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colors.
        applyToolbarTheme(-1);
    }

    /**
     * Dialogs go through the activity's showDialog API, which keeps each instance by id: 2 shows
     * track info and 3 is an indeterminate progress dialog. Cancelling dialog 3 cancels the
     * running load and removes the dialog, so the next showDialog(3) builds and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo, so a recreated activity neither
                    // reopens the info dialog nor forces a fresh playlist load.
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio419261.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio419261.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio419261.this.pendingTask != null) {
                            Audio419261.this.pendingTask.cancel(true);
                            Audio419261.this.pendingTask = null;
                            Audio419261.this.pendingInfoItem = null;
                            Audio419261.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, share is pinned to the toolbar with its icon. The refresh item is kept only
     * when needRefreshAction is set, and a spinner queued by updateRefreshIcon before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshIcon();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata load so it does not open a dialog after the activity is gone; the
     * service reference is dropped here, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items left with handled false, including the two shuffle choices, are also passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        switch (itemId) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1 && this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshList can scroll back once
                // the expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Uses the service's now-playing text when it has a prepared track, whichever playlist
            // it plays, and adds the uri for remote items; otherwise the current row of
            // this.playlist is described. An empty result falls back to naming the app.
            case R.id.share:
                String str2 = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        str2 = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (str2.length() > 0) {
                            str2 = str2 + " ";
                        }
                        str2 = str2 + item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str2 = describeTrack(this.playlist.getCurrentItem());
                }
                if (str2.length() == 0) {
                    str2 = getString(R.string.listening_to, AppInfo.getAppName(this, this.appStringId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str2);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The scroll row and playback state are saved on every pause, so the next refreshList can
     * restore the row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section whose text is null or empty is hidden together with its heading
     * and divider, and the description's scroll offset is restored after layout by posting to the
     * scroll view. For dialog 3, the load of track details starts here, so each showDialog(3)
     * begins a new load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, Audio419261.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets listener stats from its uri unless that uri failed last time, in
            // which case the info shows without stats. Other items get tag metadata read from an
            // asset descriptor or from the uri, and the callback posts the results to mainHandler.
            final AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackHtml(audioItem.uri)) {
                        this.pendingInfoItem = audioItem;
                        UrlLoadTask urlLoadTask = new UrlLoadTask(new UrlLoadListener() {
                            public void statsLoaded(ListenerStats stats) {
                                if (stats == null) {
                                    // Remember the stream whose stats page failed so it is not requested again.
                                    Audio419261.this.lastTrackHtml = audioItem.uri;
                                    Audio419261.this.showTrackInfo(audioItem, ListenerStats.empty());
                                } else {
                                    Audio419261.this.showTrackInfo(audioItem, stats);
                                }
                            }
                        });
                        this.pendingTask = urlLoadTask;
                        urlLoadTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                this.pendingInfoItem = audioItem;
                MetadataLoadListener metadataListener = new MetadataLoadListener() {
                    public void metadataLoaded(final String title, final String album, final String artist, final String year) {
                        Audio419261.this.pendingTask = null;
                        Audio419261.this.pendingInfoItem = null;
                        if (Audio419261.this.mainHandler != null) {
                            Audio419261.this.mainHandler.post(new Runnable() {
                                public void run() {
                                    Audio419261.this.removeDialog(3);
                                    Audio419261.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio419261.this.trackInfoAlbum = album;
                                    Audio419261.this.trackInfoArtist = artist;
                                    Audio419261.this.trackInfoYear = year;
                                    Audio419261.this.trackInfoShoutcast = "";
                                    Audio419261.this.trackInfoDescription = audioItem.description;
                                    Audio419261.this.trackInfoScrollY = 0;
                                    Audio419261.this.showingTrackInfo = true;
                                    Audio419261.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are the playlist folder, a slash and the item uri; for example,
                // folder "F" and uri "a.mp3" give "F/a.mp3", and without a folder the uri is used
                // as is. openFd throws IOException for a missing asset or one stored compressed,
                // and the catch below closes the progress dialog with an error toast.
                if (audioItem.isAsset()) {
                    AssetLoadTask assetLoadTask = new AssetLoadTask(metadataListener);
                    this.pendingTask = assetLoadTask;
                    try {
                        String uri = audioItem.uri;
                        // After recreation the playlist may still be loading; its folder is this path.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio419261/playlist_851278_622955_419261";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoadTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    Audio419261.this.removeDialog(3);
                                    Toast.makeText(Audio419261.this, R.string.metadata_error_loading_html, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                FileLoadTask fileLoadTask = new FileLoadTask(metadataListener);
                this.pendingTask = fileLoadTask;
                fileLoadTask.execute(audioItem.uri);
                return;
            }
            // With no pending item, as when the dialog comes back without one, the progress dialog
            // is closed with an error toast.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        Audio419261.this.removeDialog(3);
                        Toast.makeText(Audio419261.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown, so the menu and the indicators agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                int i = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 mean ringtone, notification and alarm.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending values are cleared for every code, whether access was granted or refused.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning to the screen, an expandable playlist is refreshed according to the manager's
     * last recorded status: EXPANDED triggers another expand, and SAVED reloads the file with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resetAds();
            PlaylistManagerStatus readStatus = Audio419261_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live info view at save time, so the restored dialog
     * reopens at the same place; the track info strings are saved whether or not the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastTrackHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind from being issued while one from playTrackAt or
        // an earlier onStart is still pending. The service is bound with its START action, and
        // BIND_AUTO_CREATE creates it if needed.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.tortavex.sholawat.tarhim.mp3.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns whether binding was started, so cacheBound holds that before the
            // connection callback also sets it.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only after onStop has removed the previous one,
        // so none is registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tortavex.sholawat.tarhim.mp3.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tortavex.sholawat.tarhim.mp3.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.tortavex.sholawat.tarhim.mp3.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.tortavex.sholawat.tarhim.mp3.offline.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Shows the unbound state at once; onServiceConnected repaints the controls when the
        // service becomes available.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written on stop unless the manager is already saving; lists built from
        // resources are not saved here.
        if (this.playlistExpandable && !Audio419261_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task reads activity fields, so it is cancelled before the services it uses are
        // unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so lookups after a restart find the views of the current
        // layout.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // i is the swatch background, with -1 meaning none, and i2 is the foreground passed to
        // applyToolbarTheme.
        if (i != -1) {
            this.backgroundColor = i;
            LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout2 != null) {
                linearLayout2.setBackgroundColor(this.backgroundColor);
            }
        }
        applyToolbarTheme(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible; DelayedBlinker holds
     * the handler and delay used to post it.
     */
    private DelayedBlinker titleBlinker = new DelayedBlinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
		        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
		        titleBlinkOn = !titleBlinkOn;
		    }
		}
    	
    });
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * load callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Moves the seek bar and elapsed time to the service's position, and reposts itself after 1000
     * ms only while the service still reports playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int nPosition = audioService.getCurrentPosition();
            if (nPosition != -1) {
                seekBar.setProgress(nPosition);
                setCurrentTimeText(TimeFormat.format(nPosition));
            } else {
                seekBar.setProgress(nPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Both colors start equal and are replaced by applyToolbarTheme, called from onCreate and
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private int backgroundColor;
    private boolean cacheBound;
    private AudioCacheApi cacheConnectionRef;
    private int inactiveColor = -536870913;
    private int lastRotation = -1;
    protected LinearLayoutManager layoutManager;
    private boolean needRefreshAction;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    protected RecyclerView recyclerView;
    private boolean retainingInstance;
    /**
     * -1 means no ringtone, notification or alarm request is waiting; otherwise it holds code 1, 2
     * or 3, paired with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    private LocalBroadcastManager broadcastManager;

	/**
	 * Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
	 */
	@Override
	public final void playlistItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Builds the long-press menu for a valid row, using the row position as every item's id, with
	 * groups 1, 2, 3, 4 and 6, which onContextItemSelected dispatches on. The ringtone entry also
	 * needs isPhoneDevice to be true; an invalid position adds nothing.
	 */
	@Override
	public final void createContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem2 = playlist.getItem(position);
            if (audioItem2 != null) {
                menu.setHeaderTitle(audioItem2.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceReference; from here on, the
            // receivers and buttons can act on it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		        startTitleBlink();
		    }
            // If the service already holds this same list, its object replaces this.playlist and
            // the adapter's list, so both sides share one Playlist and its current index. If the
            // service holds no list or an empty one, it is given this one. A different non-empty
            // list is left playing. Any auto-play requested earlier then starts.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio419261.this.playlist.isSameAs(servicePlaylist)) {
                        Audio419261.this.playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio419261.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);
                }
                // pendingAutoPlayTrack is served first and both flags are cleared, so refreshList
                // does not repeat the request.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    MetadataLoadTask pendingTask;
    private int pendingTrackIndex = -1;
    AudioItem pendingInfoItem;
    private PlayerType playerType = PlayerType.STREAM;

    private boolean playlistExpandable;
    private Playlist playlist;
    private MenuItem refreshMenuItem;

    /**
     * Points the cache service at the shared file "audio_cache.dat", first registering and saving
     * its map under the old name when another file was active. A per-screen file
     * "Audio419261_cache.dat" that wasNotFound does not flag, and that is not the current file, is
     * then merged and deleted by AudioCacheLoader. Finally, CacheSyncTask starts reconciling the
     * list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            AudioCacheService audioCacheService = Audio419261.this.audioCacheService;
	        String fileName = "audio_cache.dat";
	        if (fileName.length() > 0) {
	            if (audioCacheService.cacheMap != null) {
	                if (!fileName.equals(audioCacheService.currentFile)) {
	                    if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
	                        audioCacheService.setCurrentFile(fileName, true);
	                    } else {
	                        AudioCacheService.registerCacheMap(audioCacheService.currentFile, audioCacheService.cacheMap);
	                        audioCacheService.saveFile(audioCacheService.currentFile);
	                        audioCacheService.setCurrentFile(fileName, false);
	                    }
	                }
	            } else {
	                audioCacheService.setCurrentFile(fileName, false);
	            }
	        }
	        AudioCacheService mergeService = Audio419261.this.audioCacheService;
	        String filename = "Audio419261_cache.dat";
	        if (filename.length() > 0 && !AudioCacheService.wasNotFound(mergeService, filename) && !filename.equals(mergeService.currentFile)) {
	            Intent intent = new Intent(mergeService, AudioCacheLoader.class);
	            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FILENAME", filename);
	            intent.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.MERGE_AND_DELETE", true);
	            mergeService.startService(intent);
	        }
	        cacheSyncTask = new CacheSyncTask();
	        cacheSyncTask.activity = Audio419261.this;
	        cacheSyncTask.execute();
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };

    private SeekBar seekBar;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shouldAutoPlay;
    boolean showingTrackInfo;
    private boolean startProgressWhenReady;
    private String statusText;
    private boolean alarmMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private int pendingAutoPlayTrack = -1;
    int appStringId = -1;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean titleBlinkOn = false;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoDescription;
    private View trackInfoView;
    private Toast toast = null;
    volatile String lastTrackHtml;
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    
    /**
     * Runs on a background thread to reconcile the cache entry of every row with storage and with
     * playback, then redraws the list on the main thread if any entry changed. It reads activity
     * fields directly, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	
        Audio419261 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
	        Playlist playlist = activity.playlist;
	        boolean gotChange = false;
	        if (playlist != null && activity.audioCacheService != null) {
	            String externalStorageState = Environment.getExternalStorageState();
	            // A read-only mount still counts, since only the existence of cached files is
	            // checked.
	            boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
	            boolean networkAvailable = NetworkState.isConnected();
	            // With the service bound, this loop also fixes play states; the else branch below
	            // does only the file checks.
	            if (activity.audioService != null) {
	                boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                AudioItem compareItem;
	                if (playingThis) {
	                    compareItem = activity.audioService.getCurrentItem();
	                } else {
	                    // When the service plays another list, the comparison item is
	                    // AudioItem.empty() and playingThis is false, so no row is marked as
	                    // playing.
	                    compareItem = AudioItem.empty();
	                }
	                int trackCount = activity.playlist.size();
	                for (int i = 0; i < trackCount && !isCancelled(); i++) {
	                    AudioItem audioItem = activity.playlist.getItem(i);
	                    if (audioItem != null) {
	                        String key = audioItem.uri;
	                        boolean isCurrentTrack;
	                        if (compareItem != null && audioItem.uri != null && compareItem.uri != null) {
	                            // Both uris pass through normalizeUri and are compared ignoring
	                            // case, so uris that differ only in case, or in whatever
	                            // normalizeUri removes, still match.
	                            isCurrentTrack = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(compareItem.uri));
	                        } else {
	                            isCurrentTrack = false;
	                        }
	                        if (activity.audioCacheService.hasItem(key)) {
	                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
	                            // A downloaded entry whose file is gone, or whose storage is not
	                            // mounted, loses its cached flag. An entry in state DOWNLOADED
	                            // without the flag gets the flag when its file exists, and is
	                            // reset to NONE otherwise.
	                            if (cacheItem.downloaded) {
	                                if (!(hasExternalStorage && activity.cacheFileExists(cacheItem.fileName))) {
	                                    activity.audioCacheService.setItemCached(key, false);
	                                    gotChange = true;
	                                }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                if (hasExternalStorage && activity.cacheFileExists(cacheItem.fileName)) {
	                                    activity.audioCacheService.setItemCached(key, true);
	                                } else {
	                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
	                                }
	                                gotChange = true;
	                            }
	                            CacheItem.CacheState cacheState = cacheItem.state;
	                            // A queued entry is requested again when the network is up, unless
	                            // it is a live stream or not downloadable. An entry left as
	                            // PLAYING or STREAMING on a row that is not the service's current
	                            // track is set to STOPPED.
	                            if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
	                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	                                    activity.audioCacheService.requestDownload(audioItem.uri);
	                                }
	                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
	                                    && (!playingThis || !isCurrentTrack)) {
	                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
	                                gotChange = true;
	                            }
	                        }
	                        // The current row becomes STREAMING or PLAYING while the service
	                        // plays, or PAUSED while it is paused; in any other service state, its
	                        // entry is left as it is.
	                        if (playingThis && isCurrentTrack) {
	                            if (activity.audioService.isPlaying()) {
	                                AudioCacheService audioCacheService;
	                                CacheItem.CacheState cacheState2;
	                                if (activity.audioService.isStreaming()) {
	                                    audioCacheService = activity.audioCacheService;
	                                    cacheState2 = CacheItem.CacheState.STREAMING;
	                                } else {
	                                    audioCacheService = activity.audioCacheService;
	                                    cacheState2 = CacheItem.CacheState.PLAYING;
	                                }
	                                audioCacheService.setItemStatus(key, cacheState2);
	                                gotChange = true;
	                            } else if (activity.audioService.isPaused()) {
	                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
	                                gotChange = true;
	                            }
	                        }
	                    }
	                }
	            } else {
	                int trackCount2 = activity.playlist.size();
	                for (int j = 0; j < trackCount2 && !isCancelled(); j++) {
	                    AudioItem audioItem2 = activity.playlist.getItem(j);
	                    if (audioItem2 != null) {
	                        String key2 = audioItem2.uri;
	                        if (activity.audioCacheService.hasItem(key2)) {
	                            CacheItem cacheItem2 = activity.audioCacheService.getItem(key2);
	                            if (cacheItem2.downloaded) {
	                                if (hasExternalStorage && activity.cacheFileExists(cacheItem2.fileName)) {
	                                    continue;
	                                }
	                                activity.audioCacheService.setItemCached(key2, false);
	                            } else {
	                                if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
	                                    continue;
	                                }
	                                if (hasExternalStorage && activity.cacheFileExists(cacheItem2.fileName)) {
	                                    activity.audioCacheService.setItemCached(key2, true);
	                                } else {
	                                    activity.audioCacheService.setItemStatus(key2, CacheItem.CacheState.NONE);
	                                }
	                            }
	                            gotChange = true;
	                        }
	                    }
	                }
	            }
	        }
	        return gotChange;
		}
		
		@Override
		protected final void onCancelled() {
		}

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
}
