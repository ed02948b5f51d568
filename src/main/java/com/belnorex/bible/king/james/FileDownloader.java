/*
 * Runs one file download per queued intent on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the source URL, target path and options from
 * the extras. downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * HttpDownloader with a ProgressListener, and the outcome becomes a DOWNLOADED, ERROR or CANCELLED
 * broadcast. Cancel intents are handled in onStartCommand on the main thread before they are
 * queued, and they set the volatile cancelled flags that the worker and listener read.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link IntentService} that downloads a file and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.belnorex.bible.king.james.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.belnorex.bible.king.james.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED = "com.belnorex.bible.king.james.FileDownloader.broadcast.CANCELLED";

    public static final int BUFFER_SIZE = 8192;

    public static final String EXTRA_FROM_URI = "com.belnorex.bible.king.james.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.belnorex.bible.king.james.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.belnorex.bible.king.james.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belnorex.bible.king.james.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.belnorex.bible.king.james.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.belnorex.bible.king.james.extra.TIMESTAMP";

    public static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.belnorex.bible.king.james.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.belnorex.bible.king.james.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ERROR_MESSAGE = "com.belnorex.bible.king.james.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.belnorex.bible.king.james.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.belnorex.bible.king.james.extra.TOTAL_BYTES";
    /**
     * Fraction of the total size that getBufferSize uses, with BUFFER_SIZE * 256 as its floor.
     */
    public static final double AVERAGE_PERCENTAGE = 0.05;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after the download returns, hence volatile.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Together with timestamp, identifies the download in progress so onStartCommand can match
     * cancel requests against it; written on the worker thread, read on the main thread.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also flags a running transfer as cancelled through its listener.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent has already done its work in onStartCommand by the time it reaches the
        // queue, so here it is dropped.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUrl != null && toPath != null) {
            File file = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence over a returned file. A null file means downloadFile
            // already broadcast an error, so nothing more is sent. An existing file kept because
            // overwrite was false is still reported as downloaded.
            if (cancelled)
                broadcastCancelled(downloadUrl, intent);
            else if (file != null)
                broadcastSuccess(downloadUrl, file.getAbsolutePath(), intent);
        } else
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null)
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel request older than the current download is ignored.
                    boolean more_recent = true;
                    // Example: a cancel stamped 100 against a download stamped 200 is ignored; if
                    // either stamp is 0 the cancel counts as recent.
                    if (timestamp != 0 && FileDownloader.this.timestamp != 0 && timestamp < FileDownloader.this.timestamp)
                        more_recent = false;
                    // A cancel without a URI stops whatever is running; an empty URI never
                    // matches, and a non-empty one must equal the current download URL.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl) && more_recent)) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        broadcastCancelled(downloadUrl, intent);
                        // The main-thread cancel broadcast goes out first, then the service is
                        // stopped, which also runs onDestroy.
                        stopSelf();
                    }
                }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;

        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            // For a directory target, the file name is guessed from the URL. The
            // IllegalArgumentException is not caught here, so it propagates out of onHandleIntent.
            if (file.isDirectory()) {
                String name = URLUtil.guessFileName(fromUri, null, null);
                if (name == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, name);
            }
            // With overwrite off and the file present, nothing is downloaded, but the file is
            // still returned.
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock however it was acquired.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If the lock cannot be acquired, the failure is only logged and the
                            // download goes on without it.
                            e.printStackTrace();
                        }
                    }
                    String path = file.getAbsolutePath();
                    broadcastDownloading(fromUri, path, intent);
                    // The listener gets its own copy of the intent, so its progress broadcasts
                    // carry the caller's extras.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    String message = e.getMessage();
                    broadcastError(fromUri, message, intent);
                    return null;
                } finally {
                    // Release only what is held, so a failed acquire does not lead to releasing an
                    // unheld lock.
                    if (lock != null && lock.isHeld())
                        lock.release();
                }
            }
        }
        return file;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller's extras are copied first so the explicit FROM_URI and TO_PATH below
        // overwrite them. TO_PATH becomes the resolved absolute path, which may include a guessed
        // file name.
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSuccess(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback handed to HttpDownloader. It stores the total size it is told, turns each progress
     * report into a PROGRESS broadcast, and returns its cancelled flag, which onStartCommand and
     * onDestroy set.
     */
    final class ProgressListener implements HttpDownloader.Callback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Example: a 100,000,000-byte total gives 5,000,000. A 10,000,000-byte total gives
            // 500,000, which is below the 2,097,152 floor, so the floor is used; the same floor
            // applies while totalBytes is still 0.
            return Math.max((int) (totalBytes * AVERAGE_PERCENTAGE), BUFFER_SIZE * 256);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            // The flag is passed back to HttpDownloader as the return value; once it is set, no
            // further progress is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
