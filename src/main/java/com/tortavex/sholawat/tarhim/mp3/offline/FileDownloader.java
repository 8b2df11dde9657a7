/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the URL, target path and options from the intent extras, and downloadFile resolves the
 * destination, holds a Wi-Fi lock and passes the transfer to HttpDownloader with a
 * ProgressReporter callback. Cancellation crosses threads: onStartCommand and onDestroy run on the
 * main thread and set volatile flags that the reporter passes back from onProgress and that the
 * worker checks once the download returns. onCreate must set broadcastManager before any broadcast
 * is sent.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Replaced for each download; volatile so the main thread always reaches the reporter of the
     * current transfer.
     */
    volatile ProgressReporter progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * The URL and timestamp of the request being handled, which cancel requests are matched
     * against.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if url or path is null or the transfer threw IOException,
     * in which case ERROR has already been broadcast. A directory path gets a name guessed from
     * the URL, so a path to a Music folder with a URL ending in a.mp3 becomes Music/a.mp3.
     */
    private File downloadFile(String url, String path, String accept,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (url == null || path == null) return null;
        File file = new File(path);
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(url, null, null);
            if (fileName != null) {
                file = new File(file, fileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned untouched when overwrite is off, with no DOWNLOADING
        // broadcast.
        if (!overwrite && file.exists()) return file;
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                String fileName = file.getAbsolutePath();
                Intent i = new Intent();
                i.setAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Copying the caller's extras lets receivers match broadcasts to their
                    // request; FROM_URI and TO_PATH are written afterwards, so they replace copied
                    // values and TO_PATH carries the resolved absolute path.
                    i.putExtras(intent.getExtras());
                }
                i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", url);
                i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH", fileName);
                broadcastManager.sendBroadcast(i);
                progressListener = new ProgressReporter(url, new Intent(intent));
                HttpDownloader.download(url, file, accept, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(url, e.getMessage(), intent);
                return null;
            }
        } finally {
            // Runs on every exit, including the early IOException return and exceptions thrown by
            // the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void sendCancelled(String url, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent);
        }
        i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(i);
    }

    private void sendError(String url, String errorMessage, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent);
        }
        i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", url);
        i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download so its reporter answers the next onProgress call with true.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request reaches this queue too, through super.onStartCommand; it downloads nothing.
        if ("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Each request starts uncancelled; a cancel reaches only the download it names.
        cancelled = false;
        // A missing timestamp reads as 0, which the cancel check in onStartCommand treats as
        // matching any timestamp.
        sourceUrl = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TIMESTAMP", 0);
        String path = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH");
        String accept = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.OVERWRITE", true);
        if (sourceUrl == null || path == null) {
            sendError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(sourceUrl, path, accept, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result, so a cancelled download reports CANCELLED rather than
        // DOWNLOADED; if the transfer also threw IOException, ERROR was sent first.
        if (cancelled) {
            sendCancelled(sourceUrl, intent);
            return;
        }
        // A null file means downloadFile has already broadcast ERROR, so nothing more is sent.
        if (file != null) {
            String fromUrl = sourceUrl;
            String filePath = file.getAbsolutePath();
            Intent i = new Intent();
            i.setAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", fromUrl);
            i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.action.CANCEL")) {
                String url = intent.getStringExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI");
                // With a current timestamp of 1000, a cancel stamped 900 is ignored, one stamped
                // 1000 or 1200 is accepted, and 0 on either side skips the comparison.
                long ts = intent.getLongExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean tsValid = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A cancel with no URL stops whatever is downloading; an empty URL never matches.
                // The worker reports CANCELLED once the download has stopped; queued requests still run.
                if (url == null || (url.length() > 0 && url.equals(sourceUrl) && tsValid)) {
                    // Both flags are needed: the field drives the worker's check after the
                    // download, the reporter's flag is returned from onProgress during the
                    // transfer.
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                }
            }
        }
        // Cancel intents are queued like any other, which is why onHandleIntent returns early for
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created for each download; it tags each PROGRESS broadcast with the request's extras and
     * hands the cancel flag back to HttpDownloader.
     */
    private final class ProgressReporter implements HttpDownloader.DownloadCallback {

        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String uri, Intent intent) {
            fromUri = uri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // The larger of 5% of the total and 2 MiB: a 100 MiB file gives 5 MiB, a 10 MiB file
            // gives 524288, so 2097152 is used, and before setTotalBytes is called the total is 0,
            // giving 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS broadcasts are sent once cancelled; the return value is the cancel flag
            // itself.
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.tortavex.sholawat.tarhim.mp3.offline.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    i.putExtras(intent.getExtras());
                }
                i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.FROM_URI", fromUri);
                i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.PROGRESS_BYTES", progressBytes);
                i.putExtra("com.tortavex.sholawat.tarhim.mp3.offline.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both the chunk size and the TOTAL_BYTES extra of later PROGRESS broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
