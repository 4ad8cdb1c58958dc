/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * and announces each stage with broadcasts that carry the source URL: start, progress, complete,
 * error or cancelled. Cancel requests are examined in onStartCommand on the main thread before the
 * intent is queued, so they can reach a running download. A cancel that matches the running
 * download stops it through the cancelled flags, while a cancel for a queued URL is noted in
 * cancelledUrls and that URL is dropped when onHandleIntent reaches it. The cancelled flag,
 * downloadUrl and progressListener are therefore written on one thread and read on the other.
 */
package con.tube.video.download.play;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService
{
    /**
     * An intent action to cancel/stop a download. To cancel the download of a particular
     * file, pass the fromUri extra with the download's URL.
     */
    public static final String ACTION_CANCEL_DOWNLOAD =
    "con.tube.video.download.play.FileDownloader.action.CANCEL";

    /**
     * Broadcast action for when the download progress has been updated.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS =
    "con.tube.video.download.play.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast action for when the download is complete (saved to disk).
     */
    public static final String ACTION_DOWNLOAD_COMPLETE =
    "con.tube.video.download.play.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast action for when the download has been started.
     */
    public static final String ACTION_ACTION_START_DOWNLOAD =
    "con.tube.video.download.play.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast action for when an error has occurred in the download.
     */
    public static final String ACTION_DOWNLOAD_ERROR =
    "con.tube.video.download.play.FileDownloader.broadcast.ERROR";

    public static final String ACTION_DOWNLOAD_CANCELLED =
    "con.tube.video.download.play.FileDownloader.broadcast.CANCELLED";

    /**
     * Holds the URL of the file to download.
     */
    public static final String EXTRA_FROM_URI =
    "con.tube.video.download.play.extra.FROM_URI";

    /**
     * Supplementary information with broadcasts
     * @see FileDownloader#ACTION_DOWNLOAD_ERROR
     */
    public static final String EXTRA_ERROR_MESSAGE =
    "con.tube.video.download.play.extra.ERROR_MESSAGE";

    /**
     * Path to download the file to.
     */
    public static final String EXTRA_TO_PATH =
    "con.tube.video.download.play.extra.TO_PATH";
    /**
     * Pass a boolean value indicating whether the downloader should overwrite any existing file.
     */
    public static final String EXTRA_OVERWRITE =
    "con.tube.video.download.play.extra.OVERWRITE";

    /**
     * Supplementary information with broadcasts
     * @see FileDownloader#ACTION_DOWNLOAD_PROGRESS
     */
    public static final String EXTRA_PROGRESS_BYTES =
    "con.tube.video.download.play.extra.PROGRESS_BYTES";
    /**
     * Supplementary information with broadcasts
     * @see FileDownloader#ACTION_DOWNLOAD_PROGRESS
     */
    public static final String EXTRA_TOTAL_BYTES =
    "con.tube.video.download.play.extra.TOTAL_BYTES";

    /**
     * A comma-delimited string to send in the HTTP Accept header.
     */
    public static final String EXTRA_ACCEPT_HEADER =
    "con.tube.video.download.play.extra.ACCEPT_HEADER";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "con.tube.video.download.play.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_AUTOPLAY = "con.tube.video.download.play.extra.AUTOPLAY";

    /**
     * Set by a cancel without a URL, by a cancel matching the current download, or by onDestroy;
     * onHandleIntent checks it after downloadFile returns, to send the cancelled broadcast instead
     * of the completion one.
     */
    private volatile boolean cancelled;
    /**
     * URL of the intent being handled; onStartCommand compares each cancel request against it to
     * decide whether to stop the running download.
     */
    private volatile String downloadUrl;
    /**
     * URLs whose download was cancelled while still queued; each is skipped when its turn comes.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Listener for the current download, replaced for each download so that onStartCommand and
     * onDestroy can set its cancelled flag.
     */
    DownloadProgressListener progressListener;

    /**
     * Returns the target file, or null when uri or saveTo is null or when the transfer fails with
     * an IOException, in which case an error broadcast has already been sent. When overwrite is
     * false and the file already exists, no request is made and the existing file is returned as
     * if it had just been downloaded.
     */
    private File downloadFile(String uri, String saveTo, String acceptHeader, Collection<String> unacceptablMimeTypes, boolean overwrite)
    {
        File toFile = null;
        if (uri != null && saveTo != null)
        {
            toFile = new File(saveTo);
            // A directory target gets a file name guessed from the URL, so a URL ending in
            // /clip.mp4 is saved in that directory as clip.mp4; the exception below is thrown
            // outside the try block, so it does not become an error broadcast.
            if (toFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, filename);
            }

            if (overwrite || !toFile.exists())
            {
                // The wifi lock is held for the length of the transfer, and the finally block
                // releases it whether the download succeeds or fails.
                final WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                final WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                                                                             "Andromo-FileDownloader");

                try
                {
                    if (wifiLock != null)
                    {
                        // Without reference counting, the single release in the finally block
                        // frees the lock.
                        wifiLock.setReferenceCounted(false);

                        try
                        {
                            // A failed acquire is only logged, and the download goes ahead without
                            // the lock.
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException ex)
                        {
                            ex.printStackTrace();
                        }

                    }

                    //Notify that we are starting download
                    String toPath = toFile.getAbsolutePath();
                    Intent i = new Intent();
                    i.setAction(ACTION_ACTION_START_DOWNLOAD);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
                    i.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
                    sendBroadcast(i);

                    // Kept in the field so that a cancel or onDestroy can reach the listener while
                    // saveToFile runs.
                    progressListener = new DownloadProgressListener(uri);
                    DownloadProgressListener listener = progressListener;
                    if (uri == null)
                    {
                        throw new IllegalArgumentException("spec cannot be null");
                    }

                    HttpURLConnection connection = HttpUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
                    if (connection != null)
                    {
                        // The content type is checked against the rejected list before any bytes
                        // are saved, and a match is reported as an error through the IOException
                        // handler below.
                        if (unacceptablMimeTypes != null && HttpUtils.isUnacceptableContentType(connection, unacceptablMimeTypes))
                        {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }

                        HttpUtils.saveToFile(connection, toFile, listener);
                    }
                    else
                    {
                        throw new FileNotFoundException("Unable to open a connection.");
                    }
                }
                catch (IOException e)
                {
                    // The FileNotFoundExceptions thrown above also land here, so every connection
                    // or save failure ends in one error broadcast and a null result.
                    e.printStackTrace();
                    broadcastError(uri, e.getMessage());
                    return null;
                }
                finally
                {
                    if (wifiLock != null && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri)
    {
        Intent i = new Intent();
        i.setAction(ACTION_DOWNLOAD_CANCELLED);
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage)
    {
        Intent i = new Intent();
        i.setAction(ACTION_DOWNLOAD_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(i);
    }

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Flags both the service and the active listener, so onProgress stops broadcasting and returns
     * true, and onHandleIntent reports a cancellation once downloadFile returns.
     */
    @Override
    public void onDestroy()
    {
        cancelled = true;
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Progress callback handed to HttpUtils.saveToFile; each onProgress call broadcasts the byte
     * counts until cancelled is set.
     */
    private final class DownloadProgressListener implements HttpUtils.DownloadCallback
    {
        /**
         * Sum of every value passed to addBytes, sent as EXTRA_TOTAL_BYTES with each progress
         * broadcast; it stays 0 until addBytes is first called.
         */
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri)
        {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long downloadedBytes)
        {
            if (!cancelled)
            {
                final String uri = fromUri;
                final long total = totalBytes;
                Intent i = new Intent();
                i.setAction(ACTION_DOWNLOAD_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
                i.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, downloadedBytes);
                i.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, total);
                sendBroadcast(i);
            }

            // Returns true once cancelled, and no progress broadcast is sent in that case.
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes)
        {
            totalBytes += bytes;
        }
    }

    /**
     * Runs on the worker thread once for each queued intent, in arrival order. EXTRA_OVERWRITE
     * defaults to true, so an existing file is replaced unless the sender passes false.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel is handled in onStartCommand; it only passes through the queue here.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction()))
        {
            return;
        }
        // Set before the download starts, so that a cancel arriving on the main thread can match
        // it.
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // remove both tests for the mark and clears it, so a URL cancelled while queued is skipped
        // once.
        if (downloadUrl != null && cancelledUrls.remove(downloadUrl))
        {
            broadcastCancelled(downloadUrl);
            return;
        }
        String toUri = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        File file = null;
        // A missing URL or destination is reported as an error, using whatever URL was given,
        // which may be null.
        if (downloadUrl == null || toUri == null)
        {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters));
        }
        else
        {
            file = downloadFile(downloadUrl, toUri, acceptHeader, unacceptable, overwrite);

            // Checked before the file result, so a download stopped partway through is reported as
            // cancelled even if downloadFile returned a file. A null file means an error was
            // already broadcast, so nothing more is sent.
            if (cancelled)
            {
                broadcastCancelled(downloadUrl);
            }
            else if (file != null)
            {
                // Copied unchanged from the request onto the completion broadcast.
                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                final String downloadedFromUri = downloadUrl;
                final String savedToPath = file.getAbsolutePath();

                Intent i = new Intent();
                i.setAction(ACTION_DOWNLOAD_COMPLETE);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FileDownloader.EXTRA_FROM_URI, downloadedFromUri);
                i.putExtra(FileDownloader.EXTRA_TO_PATH, savedToPath);
                i.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(i);
            }
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, which lets a
     * cancel take effect while onHandleIntent is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD))
            {
                // Suppose URL A is downloading: a cancel for A stops it at once, while a cancel
                // for URL B adds B to cancelledUrls, and onHandleIntent drops B later.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel with no URL stops any download. An empty URL never matches. Otherwise
                // the current download is cancelled, or a queued one is marked to be skipped.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl)))
                {
                    cancelled = true;
                    if (progressListener != null)
                    {
                        progressListener.cancelled = true;
                    }

                    // downloadUrl may still be null if nothing has started yet, so this broadcast
                    // can carry a null URL.
                    broadcastCancelled(downloadUrl);
                    stopSelf();
                }
                else if (fromUri.length() > 0)
                {
                    cancelledUrls.add(fromUri);
                }
            }
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
