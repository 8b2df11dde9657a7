/*
 * Drives the Audio419261 screen under Robolectric and checks that row taps, buttons and
 * options-menu items reach AudioService, and that the title, times, seek bar, play and pause
 * buttons and the marked row follow the service. Each screen test builds the screen through launch
 * or open and acts through tap, click or menu, each of which calls services.run() afterwards.
 * Tests move simulated time with services.advance before they read the views. setUp gives every
 * media source a 4000 ms duration, which is why "0:04" and a seek bar maximum of 4000 recur. The
 * last tests call Playlist navigation and TimeFormat directly, with no screen.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h300dp-mdpi") // a list one row high, so it scrolls
public class PlaybackTest {
    /**
     * Made fresh in setUp for each test and kept across reopen, so the service and its playlist
     * outlive a destroyed screen.
     */
    private Services services;
    /**
     * Replaced by each launch, so after reopen it controls the new screen instance.
     */
    private ActivityController<Audio419261> ctl;
    /**
     * Every view lookup in the helpers goes through this, so after reopen they read the new
     * screen.
     */
    private Audio419261 a;

    @Before
    public void setUp() {
        // MediaInfo(4000, 0) gives a 4000 ms duration with no preparation delay; set before each
        // test, and playerError replaces it with one that schedules an error.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        services = new Services();
    }

    /**
     * Uses the package's launcher intent, and setup() takes the screen through to resumed; unlike
     * open, it leaves pending service work unrun until the next helper runs it.
     */
    private void launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tortavex.sholawat.tarhim.mp3.offline");
        ctl = Robolectric.buildActivity(Audio419261.class, launch).setup();
        a = ctl.get();
    }

    private void open() {
        launch();
        services.run();
    }

    /**
     * Takes the old screen through pause, stop and destroy, runs the services, then opens a new
     * screen against the same services object, so the checks that follow see what the new screen
     * reads back from the service.
     */
    private void reopen() {
        ctl.pause().stop().destroy();
        services.run();
        open();
    }

    private View list() {
        return a.findViewById(R.id.recycler);
    }

    /**
     * The list's first child is taken as the container of every row, so row i is track i whatever
     * the scroll position.
     */
    private View row(int i) {
        return ((ViewGroup) ((ViewGroup) list()).getChildAt(0)).getChildAt(i);
    }

    private void tap(int i) {
        row(i).performClick();
        services.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        services.run();
    }

    /**
     * Calls onOptionsItemSelected directly with the item from the shadow's options menu, without
     * opening a menu.
     */
    private void menu(int id) {
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
        services.run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as false in the blink checks.
     */
    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService svc() {
        return services.get(AudioService.class);
    }

    // Tap a row: the track plays and the controls follow it.
    @Test
    public void tapPlaysTrack() {
        open();
        // Index 1 is the second row, hence the title "Tarhim 2".
        tap(1);
        assertTrue(svc().isPlaying());
        assertEquals("Tarhim 2", text(R.id.track_title));
        // The maximum is the 4000 ms duration from setUp, and 4000 ms is shown as "0:04".
        assertEquals(4000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:04", text(R.id.time_total));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        // One simulated second of playback moves the current time from 0:00 to 0:01.
        services.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        services.advance(1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    // Play starts the first track, Pause blinks the time, Play resumes there, Stop ends at 0:00.
    @Test
    public void playPauseStop() {
        open();
        // With no track chosen yet, Play starts the first one.
        click(R.id.play);
        assertEquals("Tarhim 1", text(R.id.track_title));
        assertTrue(row(0).isActivated());
        services.advance(1000);
        click(R.id.pause);
        assertTrue(svc().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The blink is checked against whatever state it is in now: after 600 ms the visibility
        // has flipped, and after a further 600 ms it is back.
        boolean before = shown(R.id.time_current);
        services.advance(600);
        assertNotEquals(before, shown(R.id.time_current));
        services.advance(600);
        assertEquals(before, shown(R.id.time_current));
        // While paused, three more seconds pass and the time still reads 0:01.
        services.advance(3000);
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.play);
        assertTrue(svc().isPlaying());
        assertTrue(shown(R.id.time_current));
        services.advance(1000);
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(svc().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        // After Stop the title is empty, not the last track's name.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    // Prev and Next go through the service while this list plays, else move the marked row.
    @Test
    public void prevNext() {
        // launch rather than open, so Next is pressed before any track has been chosen and only
        // shows a toast.
        launch();
        click(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        tap(0);
        click(R.id.next);
        assertEquals(1, svc().getPlaylist().getCurrentIndex());
        assertTrue(svc().isPlaying());
        assertEquals("Tarhim 2", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertEquals("Tarhim 1", text(R.id.track_title));
        assertTrue(row(0).isActivated());
        menu(R.id.stop);
        // A playlist with a different id stands for one another screen plays; once the service
        // holds it, Next and Prev only move this screen's marked row and leave the service stopped
        // at index -1.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(a);
        other.id = "other"; // a list another screen would play
        svc().setPlaylist(other.build());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertTrue(svc().isStopped());
        assertEquals(-1, svc().getPlaylist().getCurrentIndex());
    }

    // Dragging the seek bar seeks the player and shows the new time.
    @Test
    public void seek() {
        open();
        tap(0);
        // Pausing first keeps the position from moving while it is checked.
        click(R.id.pause);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        services.run();
        assertEquals(2500, svc().getCurrentPosition());
        assertEquals(2500, bar.getProgress());
        // 2500 ms shows as whole seconds, "0:02"; one second of play later, 3500 ms shows as
        // "0:03".
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.play);
        services.advance(1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    // Shuffle: the button and the menu set the mode, the service follows, it is kept.
    @Test
    public void shuffle() {
        open();
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, svc().getShuffleMode());
        assertTrue(lit(R.id.indicator_shuffle));
        // Shuffling keeps the current track first, so with track 0 current the order is either [0,
        // 1, 2] or [0, 2, 1]; the loop ends on [0, 2, 1].
        while (svc().getPlaylist().shuffleOrder.get(1) == 1) {
            menu(R.id.shuffle_mode_on); // a new order until it differs from the sequential one
        }
        assertEquals(Arrays.asList(0, 2, 1), svc().getPlaylist().shuffleOrder);
        // Under [0, 2, 1], Next from track 0 goes to track 2, "Tarhim 3", and the following Next
        // goes to track 1.
        click(R.id.next);
        assertEquals("Tarhim 3", text(R.id.track_title));
        click(R.id.next);
        assertEquals(1, svc().getPlaylist().getCurrentIndex());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, svc().getShuffleMode());
        assertFalse(lit(R.id.indicator_shuffle));
        // Back in sequential mode, Next from track 0 goes to track 1.
        tap(0);
        click(R.id.next);
        assertEquals(1, svc().getPlaylist().getCurrentIndex());
        // Shuffle is set through the menu before reopening, so the check after reopen shows the
        // mode survives the screen.
        menu(R.id.shuffle_mode_on);
        reopen();
        assertTrue(lit(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, svc().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    /**
     * An indicator counts as lit when its colour filter equals the play button's.
     */
    private boolean lit(int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter()
                .equals(((ImageView) a.findViewById(R.id.play)).getColorFilter());
    }

    // Repeat: the button cycles the modes, the menu sets one, the mode is kept.
    @Test
    public void repeatModes() {
        open();
        // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with one toast
        // per step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, svc().getRepeatMode());
        assertTrue(lit(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, svc().getRepeatMode());
        assertFalse(lit(R.id.indicator_repeat));
        menu(R.id.repeat_mode_single);
        reopen();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, svc().getRepeatMode());
        assertTrue(lit(R.id.indicator_repeat));
        // The cycle continues from the restored mode, so ONE_TRACK is followed by ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc().getRepeatMode());
    }

    // At a track's end the service moves on by the repeat mode.
    @Test
    public void trackEnd() {
        open();
        menu(R.id.repeat_mode_single);
        tap(1);
        // 4500 ms runs past the 4000 ms track; under ONE_TRACK the same track restarts, so the
        // position is under 1000.
        services.advance(4500);
        assertTrue(svc().isPlaying());
        assertEquals(1, svc().getPlaylist().getCurrentIndex());
        assertTrue(svc().getCurrentPosition() < 1000);
        menu(R.id.repeat_mode_all);
        // Track 2 is the last, so under ALL_TRACKS its end wraps to track 0, "Tarhim 1".
        tap(2);
        services.advance(4500);
        assertTrue(svc().isPlaying());
        assertEquals("Tarhim 1", text(R.id.track_title));
        assertTrue(row(0).isActivated());
        menu(R.id.repeat_mode_off);
        // Under OFF the end of track 1 moves to track 2; 4000 ms more ends the last track, and
        // playback stops at 0:00.
        tap(1);
        services.advance(4500);
        assertEquals("Tarhim 3", text(R.id.track_title));
        services.advance(4000);
        assertTrue(svc().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    // Go to current track scrolls to it; without one it says so.
    @Test
    public void gotoCurrent() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        // Records the toast count so the second Go to current can be shown to add no toast.
        int toasts = ShadowToast.shownToastCount();
        tap(2);
        list().scrollTo(0, 0);
        menu(R.id.goto_current_track);
        // Scrolling just far enough to show row 2 puts its bottom at the list's bottom edge, so
        // scrollY equals bottom minus list height.
        assertEquals(row(2).getBottom() - list().getHeight(), list().getScrollY());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // Reopening the screen keeps the list position and shows the service's paused track.
    @Test
    public void reopenPaused() {
        open();
        tap(2);
        // 1500 ms of play, shown as "0:01" because seconds are truncated.
        services.advance(1500);
        click(R.id.pause);
        // Scrolls so row 1 sits at the top; after reopen the same offset must be restored.
        list().scrollTo(0, row(1).getTop());
        reopen();
        assertEquals(row(1).getTop(), list().getScrollY());
        assertEquals("Tarhim 3", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(row(2).isActivated());
        assertTrue(shown(R.id.play));
        // The paused blink keeps running on the reopened screen.
        boolean before = shown(R.id.time_current);
        services.advance(600);
        assertNotEquals(before, shown(R.id.time_current));
        click(R.id.play);
        assertTrue(svc().isPlaying());
        assertEquals("0:01", text(R.id.time_current));
    }

    // A player error reaches the title as the ERROR message, and the player stops.
    @Test
    public void playerError() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo m = new ShadowMediaPlayer.MediaInfo(4000, 0);
            // An error is scheduled 1000 ms into playback with the codes 1 and -1004, which appear
            // unchanged in the title message; advancing 1500 ms passes that point.
            m.scheduleErrorAtOffset(1000, 1, -1004);
            return m;
        });
        open();
        tap(0);
        services.advance(1500);
        assertEquals("Unable to play Tarhim 1 (1, -1004)", text(R.id.track_title));
        assertTrue(svc().isStopped());
        assertTrue(shown(R.id.play));
    }

    // A saved playlist's row without title or description shows its file; a missing asset fails.
    @Test
    public void missingAsset() throws Exception {
        // The builder gets a null context; the id and path match those the screen uses, and the
        // file is written under the name the screen loads at start, so the screen lists this one
        // item instead of its bundled tracks.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
        b.id = Audio419261.class.getName();
        b.path = "Audio419261/playlist_851278_622955_419261";
        b.items = new ArrayList<>();
        b.items.add(item("gone.mp3"));
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
                .openFileOutput("Audio419261_playlist.json", 0))) {
            new Playlist.PlaylistFile(b.build()).write(out);
        }
        open();
        // With no title or description the row shows the item's uri, and the description view is
        // GONE.
        assertEquals("gone.mp3", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, row(0).findViewById(R.id.description).getVisibility());
        tap(0);
        // Only the start of the message is fixed, since the codes that follow come from the failed
        // playback.
        assertTrue(text(R.id.track_title).startsWith("Unable to play gone.mp3 "));
        assertTrue(svc().isStopped());
    }

    /**
     * Builds an ASSET item with only a uri set, leaving every text field unset.
     */
    private static AudioItem item(String uri) {
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.uri = uri;
        item.type = AudioItem.AudioItemType.ASSET;
        return item.build();
    }

    // Playlist order at both ends under each repeat and shuffle mode.
    @Test
    public void playlistNavigation() {
        Playlist p = playlist();
        // previous() on a fresh three-track playlist succeeds and lands on track 0.
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // -1 means no current track, and a manual next from there goes to track 0.
        p.setCurrentIndex(-1);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // Under OFF, a COMPLETED advance from the last track fails and the index stays at 2.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on COMPLETED; a MANUAL next from the last track still fails.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes back to 2 on previous.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In order [1, 2, 0], track 2 sits at position 1, so next gives 0, the next wraps to
        // position 0 and gives 1, and previous wraps back to 0.
        p.shuffleOrder = Arrays.asList(1, 2, 0);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, track 0 is last in [1, 2, 0], so next fails; track 1 is first, so previous
        // fails.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(1);
        assertFalse(p.previous());
        // A new shuffle puts the current track, 1, first and keeps all three indices.
        p.shuffle();
        assertEquals(1, (int) p.shuffleOrder.get(0));
        assertEquals(3, new HashSet<>(p.shuffleOrder).size());
        // With no items, both directions fail.
        p.items.clear();
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(p.previous());
    }

    /**
     * Three ASSET items named 0.mp3 to 2.mp3, built without a context.
     */
    private Playlist playlist() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
        b.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            b.items.add(item(i + ".mp3"));
        }
        return b.build();
    }

    // TimeFormat: m:ss, h:mm:ss from an hour on, negatives as 0:00.
    @Test
    public void timeFormat() {
        // Negatives print as 0:00; 59999 ms truncates to 0:59; 3599999 ms is 59:59; from an hour
        // on, 3605000 ms prints as 1:00:05.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:05", TimeFormat.format(3605000));
    }
}
