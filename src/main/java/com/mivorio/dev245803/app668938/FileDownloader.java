/*
 * Downloads one URL per queued intent on the IntentService worker thread into a file or directory,
 * and reports each stage as a broadcast: DOWNLOADING before the transfer, PROGRESS during it, then
 * DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the extras and passes them to downloadFile,
 * which resolves the target file, holds a Wi-Fi lock and hands the connection to HttpDownloader
 * with a DownloadProgressListener. Cancellation works through shared volatile flags.
 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL intent sets the
 * flags at once, and the worker reads them when the transfer returns.
 */
package com.mivorio.dev245803.app668938;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev245803.app668938.FileDownloader.action.CANCEL";

    private static final String PACKAGE_NAME = "com.mivorio.dev245803.app668938";
    public static final String BROADCAST_DOWNLOADING = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";

    /**
     * URI of the intent being handled. The worker writes it and onStartCommand reads it on the
     * main thread to match a cancel request against the running download.
     */
    private volatile String currentUri;
    /**
     * Set on the main thread by a matching cancel or by onDestroy. The worker checks it after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
	/**
	 * Assigned in downloadFile when a transfer starts. While it is null, onStartCommand sends
	 * CANCELLED itself because no worker will report it.
	 */
	volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel is acted on in onStartCommand. Its intent, queued after it, is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no extra, overwrite defaults to true, so an existing file is replaced unless the
        // caller passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or target is reported as ERROR, and the source URI in that broadcast
        // may be null.
        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters));
        } else {
            File toFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

            // The cancelled check comes first, so a cancelled transfer reports CANCELLED even if a
            // file was returned. A null file without a cancel means downloadFile has already
            // broadcast ERROR.
            if (cancelled) {
                sendCancelledBroadcast(currentUri);
            } else if (toFile != null) {
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                sendDownloadedBroadcast(currentUri, toFile.getAbsolutePath(), autoPlay);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Both flags are set, so a transfer still running on the worker sees the cancellation
        // through the listener's return value.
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
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel without a source URI stops whatever is running. With a URI, it must be
                // non-empty and equal currentUri: cancelling "a" while "b" downloads is ignored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
                    cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
                    // A running download reports CANCELLED from the worker when it returns.
                    if (progressListener == null) {
                        sendCancelledBroadcast(currentUri);
                    }
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory target, the file name is guessed from the URL alone, with no content
        // disposition or MIME type.
        if (toFile.isDirectory()) {
            // name the file after the source URL
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // This unchecked exception is not caught by the IOException handler below.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, fileName);
        }

        // When overwrite is off, an existing file counts as success without any network access, so
        // the caller still receives DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio awake during the transfer. Because it is not
        // reference-counted, one release frees it. If acquire fails, the failure is logged and the
        // download goes ahead without the lock.
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException err) {
                    err.printStackTrace();
                }
            }
            sendDownloadingBroadcast(fromUri, toFile.getAbsolutePath());
			// The listener is created before connecting, so a cancel that arrives during the
			// connect can already flag it.
			progressListener = new DownloadProgressListener(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// The content type is checked before any bytes are written. A rejection is thrown
				// as FileNotFoundException, so it takes the IOException path and broadcasts ERROR
				// with that message.
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.writeToFile(connection, toFile, progressListener);
			}
            return toFile;
        } catch (IOException err) {
            err.printStackTrace();
            sendErrorBroadcast(fromUri, err.getMessage());
            return null;
        } finally {
            // The lock is released on success, on error and on an uncaught exception alike.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Receives callbacks from HttpDownloader: addBytes adds to the expected total, and onProgress
     * broadcasts progress and returns the cancel flag to HttpDownloader.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
		private String fromUri;
		private long totalBytes;
        volatile boolean cancelled;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public void addBytes(long value) {
			// Calls accumulate, so reports of 1000 and then 500 give a total of 1500, sent with
			// later progress broadcasts.
			totalBytes += value;
		}

        @Override
        public boolean onProgress(long bytesRead) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and true is returned.
            if (!cancelled) {
					long totalBytes = this.totalBytes;
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PROGRESS);
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                    intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    sendBroadcast(intent);
			    }
            return cancelled;
        }
	}
}
