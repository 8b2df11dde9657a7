/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent checks the item
 * and picks the public folder for the sound type. It then has copy write the track there and has
 * register add it to the media store, and sets the returned content URI as the system default.
 * Each failure the method checks or catches ends in sendError, so callers learn the outcome only
 * through the two local broadcasts.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to shared storage, registers it in the media store and sets it as the default
 * ringtone, notification sound or alarm sound; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.tortavex.sholawat.tarhim.mp3.offline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone; the same value then drives directory,
        // typeLabel and the media store flags.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // A missing item or URI is reported before any file is touched.
        if (item == null || item.uri == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Live streams are refused before copying, and the message names the sound type, for
        // example the ringtone label.
        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(typeLabel(type))));
            return;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory(type));
            // The result of mkdirs is not checked, since an existing folder also returns false; a
            // folder that cannot be made shows up later as a failure to write the file.
            dir.mkdirs();
            // The file takes the URI's last path segment: an http URI ending in /x/a.mp3 and an
            // asset named a.mp3 both give a.mp3, so two tracks with the same file name share one
            // target file.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(item, folder, file);
            Uri uri = register(file, item, type);
            // A null from the resolver's insert means no media store row exists, so nothing is set
            // as default.
            if (uri == null) {
                sendError("Could not add " + file.getName() + " to the media store");
                return;
            }
            // Needs register to have run first, because the default is stored as the content URI
            // it returned, not as the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Some exceptions carry no message, so toString supplies at least the class name.
            sendError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The public directory for the sound type, for example Ringtones for TYPE_RINGTONE. */
    private static String directory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The string resource that names the sound type in the live-stream refusal; like directory,
     * any unknown type falls back to ringtone.
     */
    private static int typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    /**
     * Copies the track to the file: an asset under the folder ("sounds" and "a.mp3" give
     * "sounds/a.mp3"), a download for an http(s) URI, otherwise a file path.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // Remote tracks are fetched straight into the target file in 64 KiB chunks; onProgress
        // returning false lets the download run to its end, and the total size is ignored.
        if (item.isRemote()) {
            HttpDownloader.download(item.uri, file, "audio/*", null,
                    new HttpDownloader.DownloadCallback() {
                        @Override
                        public int getChunkSize() {
                            return 64 * 1024;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }
                    });
            return;
        }
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        } else {
            in = new FileInputStream(item.uri);
        }
        // The nested finally blocks close the output and then the input, so both close even when
        // reading or writing throws, and the input still closes when the output file cannot be
        // opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Adds the file to the media store as a sound of the type, replacing an earlier row. */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // getContentUriForPath picks the external or internal audio table from the path, and the
        // delete matches the DATA column exactly before the new row goes in.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !item.title.isEmpty() ? item.title : file.getName());
        // The MIME type is fixed to audio/mpeg whatever the source file is.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one of these flags is true, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return resolver.insert(contentUri, values);
    }

    /**
     * Tagged with the default category, like the success broadcast, so a receiver's filter must
     * list CATEGORY_DEFAULT to match either one.
     */
    private void sendError(String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
