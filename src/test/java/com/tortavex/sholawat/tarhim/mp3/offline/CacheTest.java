/*
 * Exercises the offline cache against a loopback HttpServer. The tests change its content type,
 * status code and body between requests, and it can stall halfway through a response until the
 * test releases it. A local broadcast receiver turns each cache and downloader broadcast into a
 * short string in events, which statuses and last read back. Most tests write a one-track
 * playlist, launch the screen, pick context menu groups and drive the services through the
 * Services helper. Others start FileDownloader or AudioCacheService with intents, or call the map,
 * saver, loader and HttpDownloader directly.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix of every action and extra name; the receiver cuts it off, so events read like
     * AudioCache.STATUS_CHANGE DOWNLOADING.
     */
    private static final String P = "com.tortavex.sholawat.tarhim.mp3.offline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in broadcast order; tests compare the whole list or search it for one
     * entry.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Counts requests that reached the server, so a test can show that a cached or skipped
     * download made no request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * With holdAt set, the handler counts firstPart down once the first part is flushed, then
     * blocks until the test or tearDown counts release down.
     */
    private final CountDownLatch firstPart = new CountDownLatch(1), release = new CountDownLatch(1);
    private volatile byte[] body = "ID3-track".getBytes();
    private volatile String type = "audio/mpeg";
    private volatile int code = 200, holdAt = -1;
    private HttpServer server;
    private String url;
    private Services services;
    private ActivityController<Audio419261> screen;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so track.mp3 and a query such as ?b get the same
        // response.
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            ex.getResponseHeaders().set("Content-Type", type);
            // The length header always equals the whole body, even when part of it is held back,
            // so the client knows the full size from the start.
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // A 6 MiB body with holdAt at 3 MiB sends 3145728 bytes, waits, then sends the
                // other 3145728; with holdAt -1 the second write is empty.
                int split = holdAt < 0 ? body.length : holdAt;
                out.write(body, 0, split);
                if (holdAt >= 0) {
                    out.flush();
                    firstPart.countDown();
                    release.await();
                }
                out.write(body, split, body.length - split);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        IntentFilter filter = new IntentFilter();
        for (String a : ("AudioCache.STATUS_CHANGE AudioCache.ALREADY_IN_CACHE AudioCache.ERROR "
                + "AudioCache.DELETED AudioCache.DOWNLOADED FileDownloader.ERROR FileDownloader.CANCELLED "
                + "FileDownloader.DOWNLOADED").split(" ")) {
            // Each name has one dot, so AudioCache.ERROR becomes the action P plus
            // AudioCache.broadcast.ERROR.
            filter.addAction(P + a.replace(".", ".broadcast."));
        }
        // Broadcasts tagged with the default category only match filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Logs the first non-null of the STATUS, ERROR_MESSAGE and FILE extras, or null
                // when none is set, as in AudioCache.DELETED null.
                String extra = i.getStringExtra(P + "extra.STATUS");
                if (extra == null) extra = i.getStringExtra(P + "extra.ERROR_MESSAGE");
                if (extra == null) extra = i.getStringExtra(P + "extra.FILE");
                events.add(i.getAction().substring(P.length()).replace("broadcast.", "") + " " + extra);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Unblocks a handler still waiting on release before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Starts the screen with one remote track (index 0) served by the local server. */
    private void start() throws IOException {
        // Written before the screen is launched, so the screen starts with this one remote track.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = Audio419261.class.getName();
        b.path = "Audio419261/playlist_851278_622955_419261";
        AudioItem.AudioItemBuilder t = new AudioItem.AudioItemBuilder();
        t.title = "Remote";
        t.uri = url;
        t.type = AudioItem.AudioItemType.REMOTE_FILE;
        b.items = new ArrayList<>(Arrays.asList(t.build()));
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio419261_playlist.json", 0))) {
            new Playlist.PlaylistFile(b.build()).write(out);
        }
        services = new Services();
        // Launched through the package's launcher intent, as a tap on the app icon would launch
        // it.
        screen = Robolectric.buildActivity(Audio419261.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        services.run();
    }

    private void menu(int group) {
        // Only the group id is set, and the screen acts on it: in these tests 11 downloads and
        // plays, 12 downloads, 13 cancels, 18 rewinds and 19 deletes.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    /** Leaves the screen and comes back: the cache service is bound again. */
    private void reopen() {
        // Goes through the stop and restart callbacks without destroying the activity.
        screen.pause().stop().restart().resume();
        services.run();
    }

    private AudioCacheService acs() {
        return services.get(AudioCacheService.class);
    }

    private List<String> statuses() {
        List<String> s = new ArrayList<>();
        for (String e : events) {
            // AudioCache.STATUS_CHANGE and its space make 25 characters, so the rest is the bare
            // status, such as QUEUED.
            if (e.startsWith("AudioCache.STATUS_CHANGE")) s.add(e.substring(25));
        }
        return s;
    }

    private String last() {
        List<String> s = statuses();
        return s.get(s.size() - 1);
    }

    /** Hands the next started intent to the downloader without waiting for its download. */
    private void toDownloader() {
        // Takes the intent off Robolectric's record of started services, so the downloader's
        // intent must be the next one started.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), i.getComponent().getClassName());
        // Calling onStartCommand directly, with a made-up start id, starts the download while the
        // test keeps control, so it can watch the notification or cancel mid-transfer.
        services.get(FileDownloader.class).onStartCommand(i, 0, 99);
    }

    private void command(String action, boolean onlyIfChanged) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged));
        services.run();
    }

    private void fd(String from, String to, Boolean overwrite) {
        Intent i = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", from)
                .putExtra(P + "extra.TO_PATH", to);
        // null leaves the extra out, so the downloader's default applies; the cast picks the
        // primitive boolean putExtra overload.
        if (overwrite != null) i.putExtra(P + "extra.OVERWRITE", (boolean) overwrite);
        app.startService(i);
        services.run();
    }

    private void saveMap(String file, String key) throws IOException {
        AudioCacheMap m = new AudioCacheMap(null);
        // A dummy entry pointing at /x.mp3; later checks look only at the key and its cached flag.
        m.setFilePath(key, "/x.mp3");
        m.setCached(key, true);
        AudioCacheSaver.write(app, file, m);
    }

    private static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    // Download a remote track (group 12): states, file contents, map saved to audio_cache.dat.
    @Test
    public void download() throws Exception {
        start();
        menu(12);
        services.run();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        String path = acs().getFilePath(url);
        // The cache file is named after the URL's last segment, inside the map's directory.
        assertEquals(new File(acs().cacheMap.getDirectory(), "track.mp3").getPath(), path);
        assertArrayEquals(body, read(new File(path)));
        // Reading the saved file back proves the map was written to disk after the download.
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getFilePath(url));
    }

    // Download and play (group 11): the autoplay PendingIntent makes the AudioService play it.
    @Test
    public void downloadAndPlay() throws Exception {
        start();
        menu(11);
        services.run();
        AudioService audio = services.get(AudioService.class);
        assertTrue(acs().isCached(url));
        assertEquals(url, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming()); // played from the cached file
    }

    // A track already cached is not fetched again.
    @Test
    public void alreadyCached() throws Exception {
        start();
        menu(12);
        services.run();
        menu(12);
        services.run();
        // One request in all: the second menu pick was answered from the cache.
        assertEquals(1, hits.get());
        assertTrue(events.contains("AudioCache.ALREADY_IN_CACHE null"));
        assertEquals("READY", last());
        // no download was started, so no download notification stays
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    // Refused type or HTTP error: ERROR with the message broadcast; offline nothing is queued.
    @Test
    public void refusedAndOffline() throws Exception {
        // The server still answers 200 here, so the refusal comes from the content type check.
        type = "text/html";
        start();
        menu(12);
        services.run();
        assertEquals("ERROR", last());
        assertTrue(events.contains("AudioCache.ERROR Unacceptable content type text/html"));
        type = "audio/mpeg";
        code = 404;
        events.clear();
        menu(12);
        services.run();
        assertEquals("ERROR", last());
        assertTrue(events.contains("AudioCache.ERROR HTTP error 404 Not Found"));
        assertFalse(acs().isCached(url));
        events.clear();
        // With no active network the request is dropped before anything is queued: hits stays at
        // the two earlier requests and no status is broadcast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        menu(12);
        services.run();
        assertEquals(2, hits.get());
        assertEquals(new ArrayList<String>(), statuses());
    }

    // Cancel (group 13) of a running download: progress was shown, CANCELLED, not cached.
    @Test
    public void cancel() throws Exception {
        // A 6 MiB body held after 3 MiB, so the download is still running while the test inspects
        // it.
        body = new byte[6 << 20];
        holdAt = 3 << 20;
        start();
        menu(12);
        toDownloader();
        assertTrue(firstPart.await(10, TimeUnit.SECONDS));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = null;
        // Polls up to 1000 times with 10 ms sleeps, about 10 s in all, idling the main looper each
        // time so posted notification updates land, until the progress is above 0.
        for (int i = 0; i < 1000 && (n == null || n.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        }
        // The maximum is the full Content-Length, 6291456, not the bytes received so far.
        assertEquals(body.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("track.mp3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        menu(13);
        // The cancel pick also starts FileDownloader, and is handed over directly like the
        // download.
        toDownloader();
        release.countDown();
        services.run();
        assertEquals("CANCELLED", last());
        assertFalse(acs().isCached(url));
        assertFalse(new File(acs().getFilePath(url)).exists());
    }

    // Cancelling the running download reports it once and keeps the queue; a bare cancel is ignored.
    @Test
    public void cancelKeepsQueue() throws Exception {
        body = new byte[6 << 20];
        holdAt = 3 << 20;
        services = new Services();
        FileDownloader fd = services.get(FileDownloader.class);
        String cancel = P + "FileDownloader.action.CANCEL";
        File a = new File(app.getCacheDir(), "a.bin"), b = new File(app.getCacheDir(), "b.bin");
        // Two downloads with start ids 2 and 3; the ?b URL is a different key but is served the
        // same body.
        fd.onStartCommand(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", a.getPath()), 0, 2);
        fd.onStartCommand(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url + "?b")
                .putExtra(P + "extra.TO_PATH", b.getPath()), 0, 3);
        assertTrue(firstPart.await(10, TimeUnit.SECONDS));
        // Cancels only the download whose FROM_URI matches, the one stalled at 3 MiB.
        fd.onStartCommand(new Intent(cancel, null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url), 0, 4);
        // The second download is still queued, so the service must not stop itself.
        assertFalse(shadowOf(fd).isStoppedBySelf());
        release.countDown();
        services.run();
        // A cancel without FROM_URI names no download and must leave no entry in events.
        fd.onStartCommand(new Intent(cancel, null, app, FileDownloader.class), 0, 5);
        services.run();
        // Exactly one CANCELLED for a and one DOWNLOADED for b, in that order.
        assertEquals(Arrays.asList("FileDownloader.CANCELLED null", "FileDownloader.DOWNLOADED null"), events);
        assertFalse(a.exists());
        assertArrayEquals(body, read(b));
    }

    // Delete (group 19, or ACS's DELETE): the file is removed, DELETED is broadcast, not cached.
    @Test
    public void delete() throws Exception {
        start();
        menu(12);
        services.run();
        File file = new File(acs().getFilePath(url));
        menu(19);
        services.run();
        assertFalse(file.exists());
        assertTrue(events.contains("AudioCache.DELETED null"));
        assertFalse(acs().isCached(url));
        // The same delete also works as a direct DOWNLOAD then DELETE command to the service,
        // without the screen's menu.
        command("DOWNLOAD", false);
        assertTrue(file.exists());
        command("DELETE", false);
        assertFalse(file.exists());
        assertFalse(acs().isCached(url));
    }

    // Rewind (group 18): the saved progress goes to 0 and the playing track seeks to 0.
    @Test
    public void rewind() throws Exception {
        start();
        // Group 14 starts playback, so the player's position moves while the clock is advanced.
        menu(14);
        services.advance(1500);
        AudioService audio = services.get(AudioService.class);
        assertTrue(audio.getCurrentPosition() > 0);
        // A saved progress of 1500 ms is set by hand so that the reset to 0 shows.
        acs().setItemProgress(url, 1500);
        menu(18);
        services.run();
        assertEquals(0, acs().getItem(url).progress);
        assertTrue(audio.getCurrentPosition() < 500);
    }

    // Binding loads audio_cache.dat and merges Audio419261_cache.dat into it once, deleting it.
    @Test
    public void mapSurvives() throws Exception {
        saveMap("audio_cache.dat", "http://h/1.mp3");
        saveMap("Audio419261_cache.dat", "http://h/2.mp3");
        start();
        assertEquals("audio_cache.dat", acs().currentFile);
        assertTrue(acs().isCached("http://h/1.mp3"));
        assertTrue(acs().isCached("http://h/2.mp3"));
        // Both saved keys are present, and Audio419261_cache.dat is gone after the merge.
        assertFalse(app.getFileStreamPath("Audio419261_cache.dat").exists());
        saveMap("Audio419261_cache.dat", "http://h/3.mp3");
        reopen();
        // A new file of that name, written after the first merge, is ignored on reopen, so the
        // merge happens once.
        assertFalse(acs().hasItem("http://h/3.mp3"));
    }

    // SAVE_CACHE always, or ONLY_IF_CHANGED after a status change; LOAD_CACHE reads the file.
    @Test
    public void saveAndLoad() throws Exception {
        start();
        File file = app.getFileStreamPath("audio_cache.dat");
        // A forced save writes even when nothing changed.
        command("SAVE_CACHE", false);
        assertTrue(file.delete());
        // With ONLY_IF_CHANGED and no change since the last save, no file is written.
        command("SAVE_CACHE", true);
        assertFalse(file.exists());
        Thread.sleep(2); // the service compares change and save times in milliseconds
        acs().setItemStatus(url, CacheItem.CacheState.PAUSED);
        command("SAVE_CACHE", true);
        // The status change is newer than the save, so this save writes, and PAUSED is read back
        // from disk.
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheLoader.read(app, "audio_cache.dat").getState(url));
        // Overwrites the saved file behind the service's back, so the LOAD_CACHE result must come
        // from reading it.
        saveMap("audio_cache.dat", "http://h/1.mp3");
        command("LOAD_CACHE", false);
        assertTrue(acs().isCached("http://h/1.mp3"));
    }

    // A download that ends for another cache file is recorded there by AudioCacheUpdater.
    @Test
    public void updater() throws Exception {
        start();
        File to = new File(app.getCacheDir(), "t.mp3");
        // The AUDIO_CACHE_FILENAME extra routes the finished download into other.dat instead of
        // the screen's map.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", to.getPath())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        services.run();
        AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
        assertTrue(other.isCached(url));
        assertEquals(to.getPath(), other.getFilePath(url));
        assertTrue(events.contains("AudioCache.DOWNLOADED null"));
    }

    // CacheSyncTask: an entry whose file is gone is reset; the playing track's state follows the player.
    @Test
    public void syncTask() throws Exception {
        start();
        menu(12);
        services.run();
        // The cached file is deleted outside the cache, leaving a stale entry.
        assertTrue(new File(acs().getFilePath(url)).delete());
        menu(14);
        services.advance(500);
        reopen();
        // The missing file clears the cached flag, and the entry's state is STREAMING while the
        // track plays.
        assertFalse(acs().isCached(url));
        assertEquals(CacheItem.CacheState.STREAMING, acs().getItem(url).state);
        // After group 16 and another reopen the entry reads PAUSED.
        menu(16);
        services.run();
        reopen();
        assertEquals(CacheItem.CacheState.PAUSED, acs().getItem(url).state);
    }

    // FileDownloader alone: to a file, to a directory, OVERWRITE false keeps a file, missing extras.
    @Test
    public void fileDownloader() throws Exception {
        services = new Services();
        File dir = app.getCacheDir(), file = new File(dir, "a.bin");
        fd(url, file.getPath(), null);
        assertArrayEquals(body, read(file));
        // A directory as TO_PATH gets a file named after the URL, track.mp3.
        fd(url, dir.getPath(), null);
        assertArrayEquals(body, read(new File(dir, "track.mp3")));
        byte[] old = body;
        body = "new".getBytes();
        // OVERWRITE false on an existing file keeps the old bytes and makes no request, so hits
        // stays at 2.
        fd(url, file.getPath(), false);
        assertArrayEquals(old, read(file));
        assertEquals(2, hits.get());
        // A null FROM_URI is reported as invalid parameters.
        fd(null, file.getPath(), null);
        assertTrue(events.contains("FileDownloader.ERROR " + app.getString(R.string.error_invalid_parameters)));
    }

    // Map rules: merge replaces same keys and keeps others; createFilePath avoids other keys' paths.
    @Test
    public void mapRules() {
        AudioCacheMap a = new AudioCacheMap(null), b = new AudioCacheMap(null);
        a.setStatus("k1", CacheItem.CacheState.PAUSED);
        a.setStatus("k2", CacheItem.CacheState.PAUSED);
        b.setStatus("k2", CacheItem.CacheState.DOWNLOADED);
        // k2 takes b's DOWNLOADED, and k1, absent from b, keeps PAUSED.
        a.merge(b);
        assertEquals(CacheItem.CacheState.PAUSED, a.getState("k1"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.getState("k2"));
        String path = a.createFilePath("http://h/x/song.mp3");
        assertEquals(new File(a.getDirectory(), "song.mp3").getPath(), path);
        a.setFilePath("http://h/x/song.mp3", path);
        // A key that asks again gets back its own path, not a new one.
        assertEquals(path, a.createFilePath("http://h/x/song.mp3"));
        // Another key with the same file name gets a numbered name, song-1.mp3, so two URLs never
        // share a file.
        assertEquals(new File(a.getDirectory(), "song-1.mp3").getPath(), a.createFilePath("http://h/y/song.mp3"));
    }

    // HttpDownloader refuses errors and listed types before writing, and stops when onProgress says so.
    @Test
    public void httpDownloaderRules() throws Exception {
        File file = new File(app.getCacheDir(), "h.bin");
        List<Long> progress = new ArrayList<>();
        HttpDownloader.DownloadCallback stop = new HttpDownloader.DownloadCallback() {
            // 1 MiB chunks, and onProgress returns true to stop after the first one.
            public int getChunkSize() { return 1 << 20; }
            public boolean onProgress(long bytes) { progress.add(bytes); return true; }
            public void setTotalBytes(long total) { }
        };
        // Mixed case and a charset parameter still match the refused text/html entry.
        type = "Text/HTML; charset=utf-8";
        for (int c : new int[] {200, 500}) {
            code = c;
            try {
                // Refused responses throw IOException before the file is created.
                HttpDownloader.download(url, file, null, Arrays.asList("text/html"), stop);
                fail();
            } catch (IOException expected) {
                assertFalse(file.exists());
            }
            // Reset here so the second pass, with code 500, is refused by its status alone.
            type = "audio/mpeg";
        }
        code = 200;
        body = new byte[4 << 20];
        HttpDownloader.download(url, file, null, Arrays.asList("text/html"), stop);
        // 4 MiB in 1 MiB chunks, yet onProgress ran once, because its true ended the transfer, and
        // no partial file is kept.
        assertEquals(1, progress.size());
        assertFalse(file.exists());
    }
}
