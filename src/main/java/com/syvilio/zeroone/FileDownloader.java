/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which
 * resolves the target file, holds a WiFi lock, and passes a ProgressListener to
 * DownloadUtils.downloadFile for progress callbacks. A CANCEL action arrives through
 * onStartCommand on the main thread; it sets the volatile cancelled flags on both the service and
 * the current listener, and it is matched against the sourceUri and timestamp of the running
 * download. Every broadcast copies the request's extras first, so receivers can tell which request
 * it belongs to.
 */
package com.syvilio.zeroone;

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

// Downloads a file in the background to a local path, with progress reported
// via a LocalBroadcastManager.
public class FileDownloader extends IntentService {

    /**
     * Actions of the outgoing broadcasts: downloading, cancelled, downloaded, error and progress.
     */
    private static final String DOWNLOADING_BROADCAST_ACTION = "com.syvilio.zeroone.FileDownloader.broadcast.DOWNLOADING";
    private static final String CANCELLED_BROADCAST_ACTION = "com.syvilio.zeroone.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADED_BROADCAST_ACTION = "com.syvilio.zeroone.FileDownloader.broadcast.DOWNLOADED";
    private static final String ERROR_BROADCAST_ACTION = "com.syvilio.zeroone.FileDownloader.broadcast.ERROR";
    private static final String PROGRESS_BROADCAST_ACTION = "com.syvilio.zeroone.FileDownloader.broadcast.PROGRESS";

    private static final String CANCEL_DOWNLOAD_ACTION = "com.syvilio.zeroone.FileDownloader.action.CANCEL";

    /**
     * Extra keys shared by request intents and outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.syvilio.zeroone.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.syvilio.zeroone.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.syvilio.zeroone.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.syvilio.zeroone.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.syvilio.zeroone.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.syvilio.zeroone.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.syvilio.zeroone.extra.ERROR_MESSAGE";
    private static final String EXTRA_TOTAL_BYTES = "com.syvilio.zeroone.extra.TOTAL_BYTES";
    private static final String EXTRA_PROGRESS_BYTES = "com.syvilio.zeroone.extra.PROGRESS_BYTES";

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can rely
     * on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Describe the download currently running, so that onStartCommand can decide whether a cancel
     * request applies to it.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Published by downloadFile so that cancellation on the main thread can also flag the listener
     * DownloadUtils is calling.
     */
    volatile ProgressListener progressListener;

    // Reports download progress and passes on cancellation to the download
    final class ProgressListener implements DownloadUtils.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {

            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Returns 5% of the total, but at least 2 MiB: a total of 104,857,600 bytes gives
            // 5,242,880, while 10,485,760 bytes gives 524,288 and so 2,097,152; before
            // setTotalBytes is called the total is 0, which also gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, no more progress is broadcast, and the returned true tells the
            // caller that the download was cancelled.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means none was given, and 0 makes the cancel check below accept any
        // cancel timestamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((sourceUri == null) || (toPath == null)) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // NB handles cancellation
        File downloadedTo = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // If cancelled, just exit
        if (cancelled) {
            // This check comes before the success broadcast, so a download that stopped because of
            // cancellation reports CANCELLED rather than DOWNLOADED.
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // Notify the downloaded file
        if (downloadedTo != null) {
            // A null result means an IOException occurred and ERROR was already broadcast, so
            // nothing more is sent.
            broadcastDownloaded(sourceUri, downloadedTo.getAbsolutePath(), intent);
        }
    }

    @Override
    public void onDestroy() {
        // Flags any download still running, so the listener reports cancellation on its next
        // callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(CANCEL_DOWNLOAD_ACTION)) {
                // Cancel downloading this file
                // If this request includes a from-uri, then ensure it matches the current download
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // True when either timestamp is missing or the cancel request is not older than
                // the download; with a download timestamp of 1000, a cancel at 900 is ignored and
                // one at 1000 or 1200 applies.
                boolean checkTimestamp = (cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp);
                // A cancel without a from-uri stops whatever is running; an empty from-uri never
                // matches; otherwise it must equal the current sourceUri and pass the timestamp
                // check.
                if ((cancelFromUri == null) || ((cancelFromUri.length() > 0) && cancelFromUri.equals(sourceUri) && checkTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, is still handed to IntentService for queueing.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File downloadedTo = null;
        if ((fromUri != null) && (toPath != null)) {
            File to = new File(toPath);
            // If the to path is a directory, then generate a filename from the download uri
            if (to.isDirectory()) {
                // The file name is guessed from the URI alone, for example a URI ending in
                // "/files/report.pdf" gives "report.pdf".
                String newFilename = URLUtil.guessFileName(fromUri, null, null);
                if (newFilename == null) {
                    // This is not an IOException, so the catch below does not handle it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to = new File(to, newFilename);
            }

            // With overwrite off and the file already present, nothing is fetched and the existing
            // file is reported as the result.
            if (overwrite || !to.exists()) {
                // Acquire a WifiLock for the duration of the download to
                // prevent the WiFi radio being disabled during the download
                WifiManager.WifiLock wifiLock = ((WifiManager) (getApplicationContext().getSystemService(Context.WIFI_SERVICE)))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {

                    if (wifiLock != null) {
                        // When the lock is not reference counted, one release frees it however
                        // many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If acquire is unsupported, the download continues without the lock.
                            e.printStackTrace();
                        }
                    }

                    String toAbsolutePath = to.getAbsolutePath();

                    // Broadcast downloading to path...
                    broadcastDownloading(fromUri, toAbsolutePath, originalIntent);

                    // The listener gets its own copy of the request intent, and assigning the
                    // field here lets cancellation on another thread reach it.
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                    DownloadUtils.downloadFile(fromUri, to, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Only reached when DownloadUtils.downloadFile returns without throwing.
                    downloadedTo = to;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // The isHeld check covers the case where acquire failed above.
                    if ((wifiLock != null) && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

            } else {
                // The file was not downloaded, but that's ok!
                downloadedTo = to;
            }
        }
        return downloadedTo;
    }

    /**
     * Copies all of the request's extras first, then sets EXTRA_FROM_URI and EXTRA_TO_PATH so that
     * these values replace any copied ones with the same keys.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(DOWNLOADING_BROADCAST_ACTION);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadingIntent.putExtras(originalIntent);
        }
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(CANCELLED_BROADCAST_ACTION);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent);
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(DOWNLOADED_BROADCAST_ACTION);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadedIntent.putExtras(originalIntent);
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * The message may be null when the exception carried none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reports bytes read so far against the total given to setTotalBytes, which stays 0 if it was
     * never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(PROGRESS_BROADCAST_ACTION);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent);
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

}
