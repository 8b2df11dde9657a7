/*
 * Tests setting a track as ringtone, notification sound or alarm sound, and sharing, on the screen
 * that TrackInfoTest.open builds from a saved five-track playlist. Each test picks a context-menu
 * item through select (a group and a track index), then calls services.run() so the started
 * SetRingtoneService and any AsyncTasks finish. Outcomes are read from three places: the local
 * broadcasts gathered in results, the rows inserted into the Media provider, and the copied file
 * with RingtoneManager's default URI. The helpers deny, grant and canWrite set the storage
 * permission and the write-settings app op between selections.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.os.Environment.*;
import static com.tortavex.sholawat.tarhim.mp3.offline.TrackInfoTest.REMOTE;
import static com.tortavex.sholawat.tarhim.mp3.offline.TrackInfoTest.select;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built before setUp, so its constructor has already swapped the AsyncTask executor and bound
     * the services when the screen opens.
     */
    private final Services services = new Services();
    private final List<Intent> results = new ArrayList<>();
    private Media media;
    private Audio419261 a;

    /** The device's media store (Robolectric's own deletes by id only). */
    public static class Media extends ContentProvider {
        /**
         * insert returns id n for the nth row, so a URI's id minus one indexes this list.
         */
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }

    @Before
    public void setUp() throws Exception {
        // Storage must be mounted or the screen refuses with a toast; refusesAndReportsErrors
        // flips it to removed and back.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // Registered under the "media" authority, so the service's media-store inserts land in
        // rows.
        media = Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent filter may hold more categories than an intent, so this only widens the match
        // to broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { results.add(i); }
        }, filter);
        // The live track's address on port 1 is only selected here so that it gets refused;
        // nothing fetches it.
        a = TrackInfoTest.open(services, "http://127.0.0.1:1/live").get();
    }

    /** The asset track was copied, registered, made the type's default sound and announced. */
    private void assertSet(int type) {
        // Indexed by RingtoneManager type: 1 ringtone, 2 notification, 4 alarm; indexes 0 and 3
        // are unused.
        String dir = new String[]{"", "Ringtones", "Notifications", "", "Alarms"}[type];
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Only the most recent broadcast is checked, so earlier successes in the same test do not
        // hide a later failure.
        Intent done = results.get(results.size() - 1);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, done.getAction());
        assertEquals(done.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI), sound + "");
        ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
        File copy = new File(getExternalStoragePublicDirectory(dir), "tarhim_1.mp3");
        assertEquals(copy.getPath(), row.getAsString("_data"));
        // The flag name comes from the folder minus its trailing "s", e.g. Notifications gives
        // is_notification and Alarms gives is_alarm.
        assertTrue(row.getAsBoolean("is_" + dir.substring(0, dir.length() - 1).toLowerCase()));
        // The copy must have the same length as the bundled asset file in the source tree.
        assertEquals(new File("src/main/assets/Audio419261/playlist_851278_622955_419261/tarhim_1.mp3").length(),
                copy.length());
    }

    private void canWrite(boolean allowed) {
        // MODE_ERRORED makes the app op refuse write-settings for this app's uid and package;
        // MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Running the services lets any work that the button started finish before the caller
        // asserts.
        services.run();
    }

    private void deny(boolean rationale) {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // This chooses the screen's path: true shows the rationale dialog first, false sends the
        // permission request straight away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale);
    }

    /** The user allows the request; Android hands the result to the screen. */
    private void grant(int requestCode) {
        // The request code tells which selection asked for permission; asksForStorage expects 2
        // for the notification sound and 3 for the alarm sound.
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, ask.requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // -1 is RESULT_OK, and the results array {0} is PERMISSION_GRANTED for the one permission
        // asked.
        shadowOf(a).receiveResult(ask.intent, -1, new Intent(ask.intent).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        services.run();
    }

    /** Share from the toolbar (track -1) or a row's context menu. */
    private String share(int track) {
        if (track < 0) {
            a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.share));
        } else {
            // Context-menu group 4 is Share for the given row.
            select(a, 4, track);
        }
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Both permissions: Ringtone, Notification sound, Alarm sound from the context menu.
    @Test
    public void setsEachSound() {
        // Groups 1 to 3 are ringtone, notification and alarm; the alarm's RingtoneManager type is
        // 4, hence the mapping for group 3.
        for (int group = 1; group <= 3; group++) {
            select(a, group, 0);
            services.run();
            assertSet(group == 3 ? 4 : group);
        }
    }

    // No write-settings permission: OK opens the settings, the return with it sets; Cancel drops.
    @Test
    public void asksForWriteSettings() {
        canWrite(false);
        select(a, 2, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        canWrite(true);
        // The settings screen returns result code 0, so the screen must check the write permission
        // again rather than rely on the result.
        shadowOf(a).receiveResult(settings.intent, 0, null);
        services.run();
        assertSet(2);
        canWrite(false);
        select(a, 3, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        // Cancel starts no settings activity.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    // No storage permission: the rationale dialog, or the request; the grant sets the sound.
    @Test
    public void asksForStorage() {
        deny(true);
        select(a, 2, 0);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        click(AlertDialog.BUTTON_POSITIVE);
        grant(2);
        assertSet(2);
        deny(false);
        select(a, 3, 0);
        // With no rationale due, no new dialog appears and the request goes out directly, with
        // code 3.
        assertSame(rationale, ShadowAlertDialog.getLatestAlertDialog());
        grant(3);
        assertSet(4);
    }

    // A live stream, no storage, no telephony: a toast each; a failed copy broadcasts ERROR.
    @Test
    public void refusesAndReportsErrors() {
        // Track 3 is the live stream, and group 1 asks for the ringtone.
        select(a, 1, 3);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        select(a, 2, 0);
        assertEquals("No storage available to set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // A phone type of none means the device has no telephony, so the ringtone is refused.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(a, 1, 0);
        assertEquals("This device cannot use a ringtone", ShadowToast.getTextOfLatestToast());
        services.run();
        // None of the three refused selections started the service, so nothing was broadcast.
        assertTrue(results.isEmpty());
        // Track 4 is an asset that does not exist: as the alarm sound, its copy fails, ERROR is
        // broadcast and no media row is inserted.
        select(a, 3, 4);
        services.run();
        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
        assertTrue(media.rows.isEmpty());
    }

    // Share: the app's name, the playing track with its URI, the selected one; and from a row.
    @Test
    public void shares() {
        // Every data source reports a 4000 ms duration, so the remote track can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        assertEquals("Listening to Sholawat Tarhim", share(-1));
        StartTest.rows(a).getChildAt(2).performClick();
        services.run();
        // While the track plays, the text shows its title and URI without artist or album.
        assertEquals("Listening to Remote " + REMOTE, share(-1));
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.stop));
        services.run();
        String remote = "Listening to Remote (Qari, Vol 1) " + REMOTE;
        // After stop, the text for the remote track adds artist and album in parentheses.
        assertEquals(remote, share(-1));
        assertEquals("Listening to Tarhim 1", share(0));
        // Sharing row 2 from its menu gives the same text as the toolbar after stop.
        assertEquals(remote, share(2));
    }
}
