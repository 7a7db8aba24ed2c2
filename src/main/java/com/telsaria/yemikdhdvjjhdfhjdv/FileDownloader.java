/*
 * Runs as a started service that fetches a URL into a file. Start intents are queued on a
 * single-thread executor, so downloads run strictly one at a time, while CANCEL intents are
 * handled at once in onStartCommand. The active set and the cancels map are shared between the
 * main thread and the worker: onStartCommand records addresses and cancel times, and download
 * checks them before connecting and between buffer reads. Bytes go to a ".part" file that is
 * renamed to the target only on success. Events go out as local broadcasts, and the service stops
 * itself once no address is active.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another on a worker thread. CANCEL is handled at once on the main
 * thread, for a queued download as for the running one. Every download ends in exactly one of
 * DOWNLOADED, CANCELLED or ERROR; each broadcast carries the extras the download was started with.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.telsaria.yemikdhdvjjhdfhjdv.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * With a single thread, a second start waits in the queue until the first download has
     * finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Addresses queued or downloading. */
    private final Set<String> active = ConcurrentHashMap.newKeySet();
    /** The time of the last CANCEL per address; it cancels the downloads started before it. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // For a CANCEL this names the download to cancel; for any other intent it is the address
        // to fetch.
        String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // If the address is queued or downloading, a cancel time is recorded for the worker to
            // see. Otherwise nothing is pending for it, so CANCELLED is broadcast at once with the
            // CANCEL intent's own extras. A CANCEL without a timestamp uses the current time, so
            // it catches every download of that address started earlier.
            if (from != null && active.contains(from))
                cancels.put(from, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            else
                broadcast(intent, "CANCELLED");
            // A CANCEL never stops the service while anything is still queued or running.
            if (active.isEmpty())
                stopSelf();
            return START_NOT_STICKY;
        }
        // The address is recorded before queuing, so a CANCEL that arrives while the download
        // still waits in the queue finds it active.
        if (from != null)
            active.add(from);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // download removes its address in its finally block, so this check sees the set
                // without it and stops the service after the last download.
                if (active.isEmpty())
                    stopSelf();
            }
        });
        // Not sticky: the system does not redeliver or restart this work after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets a running task finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * A cancel counts only if it is stamped at or after the download's start. For example, a
     * download started at 1000 is cancelled by a CANCEL stamped 1000 or 1200, but not by one
     * stamped 900 left from an earlier download of the same address.
     */
    private boolean isCancelled(String from, long startedAt) {
        Long cancelledAt = cancels.get(from);
        return cancelledAt != null && cancelledAt >= startedAt;
    }

    private void download(Intent start) {
        String from = start.getStringExtra(PREFIX + "extra.FROM_URI");
        String to = start.getStringExtra(PREFIX + "extra.TO_PATH");
        // A missing timestamp defaults to 0, so any recorded cancel for the address applies.
        long startedAt = start.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        // Bytes go to a sibling ".part" file, so the target path only ever holds a finished
        // download.
        File part = new File(to + ".part");
        // Starts as ERROR, so any exit that sets neither CANCELLED nor DOWNLOADED, even an
        // unchecked exception, is reported as ERROR by the finally block.
        String result = "ERROR";
        String message = null;
        try {
            // Checked before connecting, so a download cancelled while queued never opens a
            // connection. The return still runs the finally block, which broadcasts CANCELLED.
            if (isCancelled(from, startedAt)) {
                result = "CANCELLED";
                return;
            }
            File target = new File(to);
            // An existing target is an error unless OVERWRITE is true.
            if (target.exists() && !start.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
                throw new IOException(target + " exists");
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = start.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);
                String type = connection.getContentType();
                ArrayList<String> unacceptable = start.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any ';' parameters is compared, trimmed and
                // lowercased. For example, "Text/HTML; charset=utf-8" is checked as "text/html",
                // so the list only matches lowercase entries.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                    throw new IOException("Unacceptable content type " + type + " for " + from);
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                File parent = target.getParentFile();
                if (parent != null)
                    parent.mkdirs();
                // DOWNLOADING is sent only after the status and content type have been accepted,
                // just before the body is read.
                broadcast(start, "DOWNLOADING");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    long reported = 0;
                    // Returning from inside this loop still runs both finally blocks, which close
                    // the streams and disconnect. The outer finally then deletes the part file.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (isCancelled(from, startedAt)) {
                            result = "CANCELLED";
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // reported starts at 0, so the first chunk always sends a PROGRESS event;
                        // after that at most one goes out per 500 ms.
                        if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                            reported = System.currentTimeMillis();
                            Intent progress = new Intent();
                            progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                            progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                            broadcast(start, "PROGRESS", progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // The rename runs only after the whole body has been read and the streams closed.
            if (!part.renameTo(target))
                throw new IOException("Cannot write " + target);
            result = "DOWNLOADED";
        } catch (IOException e) {
            message = e.getMessage();
        } finally {
            // Cancellation and every error both remove the partial file; only a finished download
            // leaves a file behind.
            if (!"DOWNLOADED".equals(result))
                part.delete();
            // Removed on every outcome, so the worker's emptiness check after download can stop
            // the service.
            active.remove(from);
            Intent end = new Intent();
            if (message != null)
                end.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
            // This is the single end event for the download: DOWNLOADED, CANCELLED or ERROR,
            // carrying the error message when there is one.
            broadcast(start, result, end);
        }
    }

    private void broadcast(Intent start, String event) {
        broadcast(start, event, new Intent());
    }

    /**
     * Sends an event with the start intent's extras and the event's own.
     */
    private void broadcast(Intent start, String event, Intent extras) {
        // The action is the broadcast prefix followed by the event name, such as "PROGRESS" or
        // "DOWNLOADED".
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The start extras are copied first, so the event's own extras override them when a key
        // appears in both.
        if (start.getExtras() != null)
            intent.putExtras(start.getExtras());
        if (extras.getExtras() != null)
            intent.putExtras(extras.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
