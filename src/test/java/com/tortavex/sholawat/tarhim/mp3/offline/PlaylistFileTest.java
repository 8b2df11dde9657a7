/*
 * Checks how the Audio419261 screen, the Audio419261_PlaylistManager service and the saved
 * playlist file work together. The manager loads, expands, saves or cancels on intents, stores a
 * status that readStatus returns, and broadcasts its result, and the screen reacts on start,
 * refresh, stop and restart. setUp registers a local receiver that records each broadcast as a
 * short tag in log, so tests compare the exact sequence. Other tests work below the screen: a
 * PlaylistFile round trip, fresh or stale by file age, PlaylistExpander's checks on its input
 * arrays, and AudioItem through a Parcel.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import static com.tortavex.sholawat.tarhim.mp3.offline.Audio419261_PlaylistManager.*;
import static com.tortavex.sholawat.tarhim.mp3.offline.AudioItem.AudioItemType.*;
import static com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManagerStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import com.tortavex.sholawat.tarhim.mp3.offline.AudioItem.*;
import com.tortavex.sholawat.tarhim.mp3.offline.Playlist.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    /**
     * Prefix for the manager's actions and broadcasts, and the name of the preferences
     * stopAndRestart writes.
     */
    private static final String PM = "com.tortavex.sholawat.tarhim.mp3.offline.Audio419261.PlaylistManager";
    /**
     * Prefix for the manager's intent extras, such as FILENAME and STATUS.
     */
    private static final String X = "com.tortavex.sholawat.tarhim.mp3.offline.PlaylistManager.extra.";
    /**
     * The file name the screen loads and saves.
     */
    private static final String FILE = "Audio419261_playlist.json";
    private static final long HOUR = 3600_000L;
    /**
     * Titles the screen lists after expanding its bundled arrays.
     */
    private static final List<String> BUNDLED = asList("Tarhim 1", "Tarhim 2", "Tarhim 3");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tags such as "SAVED" or "NOT_LOADED:NOT_FOUND", cleared by run and stopAndRestart before
     * each step.
     */
    private final List<String> log = new ArrayList<>();
    private Services services;
    private ActivityController<Audio419261> screen;

    @Before
    public void setUp() {
        services = new Services();
        // Clears the loaded playlist that getLoaded returns, so nothing from an earlier test is
        // loaded at start.
        setLoaded(null);
        IntentFilter filter = new IntentFilter(PM + ".broadcast.ERROR");
        for (String s : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PM + ".broadcast.PLAYLIST_" + s);
        }
        // An intent matches a filter only if the filter lists each of its categories, so
        // broadcasts carrying CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(X + "STATUS");
                // The greedy pattern removes everything up to the last dot plus an optional
                // "PLAYLIST_"; for example "...broadcast.PLAYLIST_NOT_LOADED" with status
                // NOT_FOUND becomes "NOT_LOADED:NOT_FOUND", and "...broadcast.ERROR" becomes
                // "ERROR".
                log.add(i.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private Audio419261 start() {
        screen = Robolectric.buildActivity(Audio419261.class).setup();
        // Running the services lets the manager's start-up work finish, so its broadcasts are
        // already in log.
        services.run();
        return screen.get();
    }

    private static List<String> titles(Audio419261 a) {
        ViewGroup rows = (ViewGroup) ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static AudioItem item(String title, String uri, AudioItemType type) {
        AudioItemBuilder b = new AudioItemBuilder();
        b.title = title;
        // Every text field gets a distinct value, so a round trip that loses one of them shows up
        // in the comparison.
        b.artist = b.album = b.year = b.description = title + "!";
        b.uri = uri;
        b.type = type;
        return b.build();
    }

    /** Writes a playlist file last modified age ms ago. */
    private Playlist write(String name, long age, AudioItem... items) throws IOException {
        // Every field is set to a value other than its default, so fields() can catch any that the
        // file drops; id and path match the screen's own.
        PlaylistBuilder b = new PlaylistBuilder(app);
        b.id = Audio419261.class.getName();
        b.path = "Audio419261/playlist_851278_622955_419261";
        b.title = b.description = b.prefix = "x";
        b.sortOrder = 2;
        b.timestamp = 1234;
        b.state = PlaylistBuilder.BuilderState.LOADED;
        b.items = asList(items);
        b.shuffleOrder = asList(1, 0);
        b.repeatMode = RepeatMode.ONE_TRACK;
        b.shuffleMode = ShuffleMode.SHUFFLE;
        b.currentIndex = 1;
        Playlist p = b.build();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, 0))) {
            new PlaylistFile(p).write(out);
        }
        // A negative age sets the modification time in the future.
        assertTrue(app.getFileStreamPath(name).setLastModified(System.currentTimeMillis() - age));
        return p;
    }

    private static List<Object> fields(Playlist p) {
        return asList(p.id, p.title, p.path, p.directory, p.folder, p.description, p.prefix, p.sortOrder,
                p.source, p.timestamp, p.state, p.items, p.shuffleOrder, p.repeatMode, p.shuffleMode, p.getCurrentIndex());
    }

    private Playlist read(String name) throws IOException {
        PlaylistFile file = new PlaylistFile();
        // load throws on a missing or unreadable file, and the Playlist is then built from what it
        // read.
        file.load(app, name);
        return new Playlist(file, app);
    }

    private Intent pm(String action, String filename) {
        // The explicit component makes startService reach the manager; the filename may be null,
        // as for CANCEL.
        return new Intent(PM + ".action." + action, null, app, Audio419261_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    private PlaylistManagerStatus run(Intent intent) {
        log.clear();
        app.startService(intent);
        services.run();
        return readStatus(app);
    }

    /** Stops and restarts the screen, first storing the manager status given for each step. */
    private void stopAndRestart(PlaylistManagerStatus atStop, PlaylistManagerStatus atRestart) {
        log.clear();
        SharedPreferences status = app.getSharedPreferences(PM, 0);
        // commit writes synchronously, so the stored status is in place before the screen step
        // that follows it.
        status.edit().putString("STATUS", atStop.name()).commit();
        screen.pause().stop();
        services.run();
        status.edit().putString("STATUS", atRestart.name()).commit();
        screen.restart().resume();
        services.run();
    }

    // First start: no file, so the bundled arrays are expanded, listed and saved.
    @Test
    public void firstStartExpandsAndSaves() throws IOException {
        Audio419261 a = start();
        // With no file the load reports NOT_FOUND, the bundled arrays are expanded, and the result
        // is saved with three items.
        assertEquals(asList("NOT_LOADED:NOT_FOUND", "EXPANDED", "SAVED"), log);
        assertEquals(BUNDLED, titles(a));
        assertEquals(3, read(FILE).size());
    }

    // A later start with a fresh file lists every item the file holds.
    @Test
    public void freshFileIsListed() throws IOException {
        // An hour-old file is within the default one-day age, so it is loaded, then saved; one
        // item of each type is listed.
        write(FILE, HOUR, item("Local", "tarhim_1.mp3", ASSET),
                item("Remote", "http://127.0.0.1/a.mp3", REMOTE_FILE), item("Live", "http://127.0.0.1/live", LIVE_STREAM));
        Audio419261 a = start();
        assertEquals(asList("LOADED", "SAVED"), log);
        assertEquals(asList("Local", "Remote", "Live"), titles(a));
    }

    // Refresh: the spinner runs while the manager expands; the list is rebuilt and saved.
    @Test
    public void refreshSpinsAndRebuilds() {
        Audio419261 a = start();
        RecyclerView list = a.findViewById(R.id.recycler);
        Playlist before = ((PlaylistAdapter) list.getAdapter()).playlist;
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        log.clear();
        a.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded as the spinner until the manager's work has
        // run.
        assertTrue(refresh.isActionViewExpanded());
        services.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("EXPANDED", "SAVED"), log);
        assertNotSame(before, ((PlaylistAdapter) list.getAdapter()).playlist);
        assertEquals(BUNDLED, titles(a));

        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // With nothing loaded, the expansion fails, as managerErrors shows, yet the spinner still
        // stops.
        setLoaded(null); // the expansion fails
        services.run();
        assertFalse(refresh.isActionViewExpanded());
    }

    // The repeat and shuffle modes the screen keeps are the ones the saved file holds.
    @Test
    public void modesAreSaved() throws IOException {
        Audio419261 a = start();
        // All three items are selected before the services run, so the save from refresh writes
        // both modes.
        for (int id : new int[] {R.id.repeat_mode_all, R.id.shuffle_mode_on, R.id.refresh}) {
            a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
        }
        services.run();
        Playlist saved = read(FILE);
        assertEquals(RepeatMode.ALL_TRACKS, saved.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, saved.shuffleMode);
    }

    // The manager's jobs: expand and save, load, save; statuses stored, broadcast, given to the player.
    @Test
    public void managerJobs() throws IOException {
        AudioService player = services.get(AudioService.class);
        // An empty playlist written just now is both the player's playlist and the loaded one
        // before the expansion.
        Playlist placeholder = write("p.json", 0);
        player.setPlaylist(placeholder);
        setLoaded(placeholder);
        // The four array resources and the save flag make one EXPAND job build the tracks and then
        // save them.
        Intent expand = pm("EXPAND", "p.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio419261_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio419261_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio419261_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio419261_track_types);
        assertEquals(SAVED, run(expand));
        assertEquals(asList("EXPANDED", "SAVED"), log);
        assertEquals(3, player.getPlaylist().size()); // the built playlist, not the placeholder

        // The file was written moments ago, so it is within the default age and loads as FRESH.
        assertEquals(FRESH, run(pm("LOAD", "p.json")));
        assertEquals(asList("LOADED"), log);
        assertSame(getLoaded(), player.getPlaylist());
        assertEquals(SAVED, run(pm("SAVE", "q.json")));
        assertEquals(3, read("q.json").size());
    }

    // The manager's error paths: empty filenames, no placeholder to expand, a bad file.
    @Test
    public void managerErrors() throws IOException {
        // An empty filename sends only the ERROR broadcast with its status.
        assertEquals(ERROR_LOADING, run(pm("LOAD", "")));
        assertEquals(asList("ERROR:ERROR_LOADING"), log);
        setLoaded(write(FILE, 0));
        assertEquals(ERROR_SAVING, run(pm("SAVE", "")));
        assertEquals(asList("ERROR:ERROR_SAVING"), log);
        setLoaded(null);
        assertEquals(ERROR_EXPANDING, run(pm("EXPAND", FILE)));
        assertEquals(asList("ERROR:ERROR_EXPANDING"), log);
        write(FILE, 0, item("Bad", "b.mp3", ASSET));
        File f = app.getFileStreamPath(FILE);
        // Replacing the type text with "PODCAST", a type the reader does not know, makes the load
        // end in NOT_LOADED:ERROR_LOADING rather than the plain ERROR broadcast.
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath())).replace("ASSET", "PODCAST").getBytes());
        assertEquals(ERROR_LOADING, run(pm("LOAD", FILE)));
        assertEquals(asList("NOT_LOADED:ERROR_LOADING"), log);
    }

    // CANCEL, handled on the main thread while the worker is loading, gives CANCELLED_LOADING.
    @Test
    public void cancelDuringLoad() throws Exception {
        File fifo = app.getFileStreamPath("slow.json");
        fifo.getParentFile().mkdirs();
        // A named pipe blocks the worker's read until the test writes to it, so CANCEL arrives
        // while the load is in progress; this needs the host's mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Audio419261_PlaylistManager manager = services.get(Audio419261_PlaylistManager.class);
        // onHandleIntent runs on a separate thread, as the manager's worker, while the test thread
        // plays the main thread.
        FutureTask<Void> worker = new FutureTask<>(() -> {
            try {
                manager.onHandleIntent(pm("LOAD", "slow.json"));
            } finally { // a reader of last resort, so the open below cannot wait for ever
                new RandomAccessFile(fifo, "rw").close();
            }
            return null;
        });
        new Thread(worker).start();
        try (FileOutputStream out = new FileOutputStream(fifo)) { // opens once the worker reads
            assertTrue(isLoading(app));
            manager.onStartCommand(pm("CANCEL", null), 0, 1);
            // Writing "{}" and closing the pipe lets the blocked load finish after the cancel.
            out.write("{}".getBytes());
        }
        worker.get();
        // Runs the services so the cancel's broadcast reaches log.
        services.run();
        assertEquals(CANCELLED_LOADING, readStatus(app));
        assertEquals(asList("ERROR:CANCELLED_LOADING"), log);
    }

    // onStop saves unless a save runs; onRestart reloads after SAVED and expands after EXPANDED.
    @Test
    public void stopSavesRestartReloads() {
        start();
        stopAndRestart(SAVED, SAVED);
        // Each cycle logs the save from onStop, then a reload after SAVED or an expansion after
        // EXPANDED, each followed by a save; while the status is SAVING, nothing is logged.
        assertEquals(asList("SAVED", "LOADED", "SAVED"), log);
        stopAndRestart(SAVED, EXPANDED);
        assertEquals(asList("SAVED", "EXPANDED", "SAVED"), log);
        stopAndRestart(SAVING, SAVING);
        assertEquals(asList(), log);
    }

    // A file keeps every field and item; its age against the max age decides fresh or stale.
    @Test
    public void fileRoundTripAndAge() throws IOException {
        Playlist p = write(FILE, HOUR, item("Live", "http://127.0.0.1/live", LIVE_STREAM),
                new AudioItemBuilder().build());
        assertEquals(fields(p), fields(read(FILE)));

        // With a 24-hour maximum, a one-hour-old file is FRESH and a 25-hour-old one is STALE.
        Intent load = pm("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 24 * HOUR);
        assertEquals(FRESH, run(load));
        write(FILE, 25 * HOUR);
        assertEquals(STALE, run(load));
        // With no maximum given, the limit is a day, so the 25-hour file is STALE.
        assertEquals(STALE, run(pm("LOAD", FILE))); // a day by default
        // A maximum of 0 lets even the 25-hour file count as FRESH.
        assertEquals(FRESH, run(newLoadIntent(app, FILE))); // max age 0
        // A file dated an hour in the future is STALE even under the 24-hour limit.
        write(FILE, -HOUR);
        assertEquals(STALE, run(load));
    }

    // The expander builds nothing from arrays of unequal length or an unknown track type.
    @Test
    public void expanderRejectsBadArrays() {
        String[] two = {"a", "b"};
        String[] types = {"ASSET", "REMOTE_FILE"};
        // Four arrays of equal length with known types build a two-track playlist.
        assertEquals(2, new PlaylistExpander("i", "t").addTracks(two, two, two, types).build().size());
        // Each pass cuts one of the four arrays to one element, so every array's length is checked
        // in turn.
        for (int k = 0; k < 4; k++) {
            String[][] arrays = {two, two, two, types};
            arrays[k] = new String[] {arrays[k][0]};
            assertNull(new PlaylistExpander("i", "t").addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build());
        }
        assertNull(new PlaylistExpander("i", "t").addTracks(two, two, two, new String[] {"ASSET", "PODCAST"}).build());
    }

    // An AudioItem keeps every field through a Parcel.
    @Test
    public void audioItemParcels() {
        AudioItem item = item("Live", "http://127.0.0.1/live", LIVE_STREAM);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The position is reset to 0 so the read starts where the write began.
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel)); // equals compares every field
        parcel.recycle();
    }
}
