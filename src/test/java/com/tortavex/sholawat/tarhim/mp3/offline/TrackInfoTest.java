package com.tortavex.sholawat.tarhim.mp3.offline;

import static android.media.MediaMetadataRetriever.*;
import static com.tortavex.sholawat.tarhim.mp3.offline.AudioItem.AudioItemType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.*;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The 40 line breaks make the description tall enough to scroll 40 pixels.
     */
    static final String REMOTE = "http://127.0.0.1:1/r.mp3", LONG = "Long" + "\n".repeat(40);
    private static final DataSource FD = DataSource.toDataSource("fd");
    private final Services services = new Services();
    private final List<String> pages = new ArrayList<>();
    private HttpServer server;
    private ActivityController<Audio419261> c;
    private Audio419261 a;

    /** Opens the screen on a saved playlist: asset, file, remote, live stream, missing asset. */
    static ActivityController<Audio419261> open(Services services, String live) throws Exception {
        // The playlist file is written before launch, so the screen loads it instead of the
        // bundled list.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
        b.id = Audio419261.class.getName();
        b.path = "Audio419261/playlist_851278_622955_419261";
        // Tests depend on these indexes: 0 asset, 1 file, 2 remote, 3 live, 4 missing asset.
        b.items = asList(new AudioItem("Tarhim 1", null, null, null, "tarhim_1.mp3", LONG, ASSET),
                new AudioItem("Local", null, null, null, "/sdcard/local.mp3", "Card", FILE),
                new AudioItem("Remote", "Qari", "Vol 1", null, REMOTE, null, REMOTE_FILE),
                new AudioItem("Live", null, null, null, live, null, LIVE_STREAM),
                new AudioItem("Missing", null, null, null, "missing.mp3", null, ASSET));
        Application app = RuntimeEnvironment.getApplication();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio419261_playlist.json", 0))) {
            new Playlist.PlaylistFile(b.build()).write(out);
        }
        ActivityController<Audio419261> c = Robolectric.buildActivity(Audio419261.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        services.run();
        return c;
    }

    static void select(Audio419261 a, int group, int track) {
        // The item id is the row and the group is the action.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            // Each request consumes the next queued page, in order.
            byte[] page = pages.remove(0).getBytes(); // an empty page fails
            ex.sendResponseHeaders(page.length == 0 ? 500 : 200, 0);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        c = open(services, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        a = c.get();
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** "Track info": the progress dialog, then what the task ends with. */
    private Dialog info(int track) {
        // 2 is the info dialog's id.
        a.removeDialog(2); // Android prepares it at each showing, Robolectric only when new
        select(a, 6, track);
        // The progress dialog shows before the task runs.
        assertTrue(latest() instanceof ProgressDialog && latest().isShowing());
        services.run();
        return latest();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Title, artist, album, year, statistics, description; null when hidden. */
    private static List<String> rows(Dialog d) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView v = d.findViewById(id);
            // 0 is View.VISIBLE.
            texts.add(v.getVisibility() == 0 ? v.getText().toString() : null);
        }
        return texts;
    }

    // An asset track: its tags, rows without a tag hidden, and the description.
    @Test
    public void assetShowsTags() {
        addMetadata(FD, METADATA_KEY_TITLE, "Adzan");
        addMetadata(FD, METADATA_KEY_ARTIST, "Qari");
        addMetadata(FD, METADATA_KEY_YEAR, "1990");
        assertEquals(asList("Adzan", "Qari", null, "1990", null, LONG), rows(info(0)));
    }

    // A file, then a remote track, through FileLoadTask; no title tag gives the item's title.
    @Test
    public void fileAndRemoteShowTags() {
        addMetadata("/sdcard/local.mp3", METADATA_KEY_ALBUM, "Vol 2");
        assertEquals(asList("Local", null, "Vol 2", null, null, "Card"), rows(info(1)));
        addMetadata(REMOTE, METADATA_KEY_TITLE, "Tagged");
        assertEquals("Tagged", rows(info(2)).get(0));
    }

    // A live stream's statistics, online, offline; a page that fails: plain, and not asked again.
    @Test
    public void liveStreamShowsStats() {
        // The pages are: online, offline, a failing empty page, and "-", which must never be
        // fetched.
        pages.addAll(asList("<html><body>3,1,10,50,7,128,Tarhim, part 1</body></html>", "0,0,9,40,2,64,", "", "-"));
        String nl = System.lineSeparator();
        // Fields are read in this order: 3 listeners, 1 online, 10 peak, 50 the "of" limit, 7 max,
        // 128 bitrate. The rest, commas kept, is the song added to the title.
        assertEquals(asList("Live" + nl + nl + "Tarhim, part 1", null, null, null, String.join(nl, "Server is online",
                "Listeners: 3 of 50", "Peak listeners: 10", "Max listeners: 7", "Bitrate: 128 kbps"), null), rows(info(3)));
        // A 0 in the second field means offline.
        assertTrue(rows(info(3)).get(4).startsWith("Server is offline" + nl + "Listeners: 0 of 40"));
        // The first pass gets the failing page, the second asks nothing, and both show plain rows.
        for (int i = 0; i < 2; i++) {
                assertEquals(asList("Live", null, null, null, null, null), rows(info(3)));
        }
        // Only "-" is left, so nothing was requested after the failure.
        assertEquals(1, pages.size());
    }

    // An asset that cannot be opened: the error toast and no info dialog.
    @Test
    public void missingAssetToasts() {
        select(a, 6, 4);
        services.run();
        assertEquals(a.getString(R.string.metadata_error_loading_html), ShadowToast.getTextOfLatestToast());
        // The progress dialog is still the latest, so no info dialog was built.
        assertTrue(latest() instanceof ProgressDialog);
    }

    // Cancelling the progress dialog cancels the task: no info dialog follows.
    @Test
    public void cancelStopsTask() {
        select(a, 6, 1);
        Dialog progress = latest();
        progress.cancel();
        services.run();
        // No dialog follows the cancelled one.
        assertSame(progress, latest());
    }

    // Rotation keeps the dialog's contents and its scroll position.
    @Test
    public void rotationKeepsDialog() {
        addMetadata(FD, METADATA_KEY_ARTIST, "Qari");
        info(0).findViewById(R.id.scrollview).scrollTo(0, 40);
        c.recreate();
        // Android shows the dialog it manages again; Robolectric's showDialog leaves it unmanaged.
        c.get().showDialog(2);
        services.run();
        Dialog d = latest();
        // The shown dialog belongs to the recreated activity.
        assertSame(c.get(), d.getOwnerActivity());
        assertEquals(asList("Tarhim 1", "Qari", null, null, null, LONG), rows(d));
        assertEquals(40, d.findViewById(R.id.scrollview).getScrollY());
    }

    // Rotation while an asset's tags load, before the playlist is loaded again: the info follows.
    @Test
    public void rotationWhileLoading() {
        addMetadata(FD, METADATA_KEY_ARTIST, "Qari");
        select(a, 6, 0);
        c.recreate();
        // Android shows the progress dialog it manages again, with no playlist loaded yet.
        c.get().showDialog(3);
        services.run();
        assertEquals(asList("Tarhim 1", "Qari", null, null, null, LONG), rows(latest()));
    }

    // A short or malformed statistics page gives null.
    @Test
    public void rejectsBadStatsPage() {
        // Six fields are too few, because the song title field is required.
        assertNull(ListenerStats.parse("3,1,10,50,7,128"));
        // A non-numeric count makes the whole page invalid.
        assertNull(ListenerStats.parse("3,1,ten,50,7,128,A"));
    }
}
