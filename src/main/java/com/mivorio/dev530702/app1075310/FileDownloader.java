package com.mivorio.dev530702.app1075310;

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
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * An {@link LocalBroadcastManager} for sending local broadcast intents.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * If set to <code>true</code> this service instance has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the URI of the file currently being downloaded.
     */
    private volatile String fromUri;

    /**
     * Holds the timestamp of the download request currently being handled.
     */
    private volatile long timestamp;

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this is a cancel command...
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev530702.app1075310.FileDownloader.action.CANCEL")) {
                // Check if the URI matches the one currently being downloaded.
                String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");

                // Check the timestamp. A cancel request that is older than the
                // download request currently being handled is ignored.
                long timestamp = intent.getLongExtra("com.mivorio.dev530702.app1075310.extra.TIMESTAMP", 0);
                // A zero timestamp on either side means no ordering is known, so the cancel is
                // accepted; otherwise it applies only if it is not older than the current request.
                boolean isSameCancel = timestamp == 0
                        || this.timestamp == 0
                        || timestamp >= this.timestamp;

                // If no URI given, or this download is the one we're currently busy with
                // and the cancel request is not older than it, then cancel.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isSameCancel)) {
                    // Set flags to indicate that we have been cancelled.
                    cancelled = true;
                    // The listener flag is what stops a transfer already in progress, because
                    // onProgress returns it to the download loop; the service flag alone only
                    // affects the result broadcast.
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Broadcast a cancelled response. The service keeps running, so the downloads
                    // queued behind this one still run.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Cancel intents still go through the normal queue, so onHandleIntent later receives them
        // as well, and ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An {@link DownloadHelper.ProgressCallback} used to broadcast progress intents.
     */
    volatile ProgressListener progressListener;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand when it arrived; it is not a download request.
        if ("com.mivorio.dev530702.app1075310.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies only to the request that was running when it came.
        cancelled = false;
        // Get parameters from the intent.
        fromUri = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI");
        // A missing timestamp becomes 0, which makes any later cancel for this URI match.
        timestamp = intent.getLongExtra("com.mivorio.dev530702.app1075310.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev530702.app1075310.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev530702.app1075310.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default, so an existing file is downloaded again unless the caller
        // passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev530702.app1075310.extra.OVERWRITE", true);

        // Ensure that we have the uri and destination path.
        if (fromUri == null || toPath == null) {
            // Broadcast an error result.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            // Returning here leaves fromUri as set above, so a following cancel compares against a
            // null URI.
            return;
        }

        // Download the file.
        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // If we got a result path then broadcast a success message with the results. A cancelled
        // download sends nothing more: onStartCommand has already broadcast the cancelled response.
        if (!cancelled && result != null) {
            // A null result after an IOException sends nothing more, because the error broadcast
            // was already sent inside downloadFile.
            broadcastResults(fromUri, result.getAbsolutePath(), intent);
        }
    }

    /**
     * Broadcasts a cancelled response from this service instance.
     * @param fromUri String containing the URI of the requested file.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        // Construct an intent
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copying the request's extras lets receivers match this broadcast to their request;
            // the result extras set after this line override any keys with the same name. A
            // request with no extras adds none.
            intent.putExtras(originalIntent);
        }

        // Set results.
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);

        // Broadcast the intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error response from this service instance.
     * @param fromUri String containing the URI of the requested file. May be <code>null</code>.
     * @param message String containing a message to accompany the error.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        // Construct an intent
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        // Set results.
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.ERROR_MESSAGE", message);

        // Broadcast the intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a download is starting.
     * @param fromUri String containing the URI of the requested file.
     * @param toPath String containing the path the file is downloaded to.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        // Construct an intent
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Set results.
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH", toPath);

        // Broadcast the intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a success response for this service instance.
     * @param fromUri String containing the URI of the requested file.
     * @param toPath String containing the path to the downloaded file.
     */
    private void broadcastResults(String fromUri, String toPath, Intent originalIntent) {
        // Construct an intent
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Set results.
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TO_PATH", toPath);

        // Broadcast the intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloads a file on the current thread.
     *
     * @param fromUri String containing the URI of the file to download.
     * @param toPath String containing the path to put the file. Can also be
     *               the path to a directory. In this case, a filename will
     *               be guessed using the fromUri.
     * @param acceptHeader String containing an optional accept header (may be <code>null</code>).
     * @param unacceptableMimeTypes Collection of strings containing MIME types unacceptable to the caller. May be <code>null</code>.
     * @param overwrite <code>true</code> to force the download even if the file already exists.
     * @param originalIntent {@link Intent} that initiated this call. This can be <code>null</code>.
     * @return {@link File} containing a reference to downloaded file, or <code>null</code> on error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Return null on invalid parameters.
        if (fromUri == null || toPath == null) return null;

        // Create a file to hold the results.
        File result = new File(toPath);
        // When toPath names a directory, the target file name comes from the URI.
        if (result.isDirectory()) {
            // guess filename.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This exception is not an IOException, so it is not caught below and no error
                // broadcast is sent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }

        // If the file already exists and we are not forcing an overwrite, then return it..
        if (!overwrite && result.exists()) {
            // Returning an existing file counts as success, with no download or progress
            // broadcasts.
            return result;
        }

        // Hold a wifi lock while downloading.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // With reference counting off, a single release drops the lock however many times
                // it was acquired.
                wl.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes on without the lock.
                    wl.acquire();
                } catch (UnsupportedOperationException ex) {
                    // Unable to acquire the wifi lock.
                    ex.printStackTrace();
                }
            }

            // Hold on to a reference to the file being downloaded.
            File fileDownloaded = result;

            // Announce that the download is starting.
            broadcastDownloading(fromUri, fileDownloaded.getAbsolutePath(), originalIntent);

            // Download the file.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            // A listener is created for each download, so a cancel reaches only the transfer that
            // is currently running.
            DownloadHelper.download(fromUri, fileDownloaded, acceptHeader, unacceptableMimeTypes, progressListener);

            // Return results.
            return fileDownloaded;
        } catch (IOException e) {
            // Log the error and broadcast it.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // The lock is released on every path, including success, IOException and an unchecked
            // exception.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        // If we got here then the download failed.
        return null;
    }

    /**
     * This listener carries its own cancel flag, which onStartCommand and onDestroy set from other
     * threads.
     */
    final class ProgressListener implements DownloadHelper.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Called to report progress back to the caller.
         * @param bytesDownloaded <code>long</code> specifying the number of bytes downloaded so far.
         * @return <code>true</code> to instruct the caller to cancel the file download.
         */
        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Broadcast the download.
            if (!cancelled) {
                // Once cancelled, progress broadcasts stop, but true is still returned so the
                // download halts.
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
            }

            // Returning true stops the download.
            return cancelled;
        }

        /**
         * The step is at least 2 MiB. For example, with 100 MB in total, 5% is 5 MB, so progress
         * is reported about every 5 MB.
         */
        @Override
        public final int getProgressStep() {
            // Return the number of bytes to download before reporting progress as either 5% or 2MB, whichever is larger.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }
    }

    /**
     * Broadcasts a progress message from this service instance.
     * @param fromUri String containing the URI of the requested file. May be <code>null</code>.
     */
    private void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes, Intent originalIntent) {
        // Construct an intent
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev530702.app1075310.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Set results.
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.PROGRESS_BYTES", bytesDownloaded);
        intent.putExtra("com.mivorio.dev530702.app1075310.extra.TOTAL_BYTES", totalBytes);

        // Broadcast the intent.
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Set the cancelled flag to true. This does the following:
        // 1) Halts further processing of this Intent.
        // 2) Causes any downloads in progress in this service to terminate at
        // the next progress callback.
        cancelled = true;
        if (progressListener != null) {
            // A transfer in progress stops only at its next progress callback, so it can run past
            // this point for up to one progress step.
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }
}
