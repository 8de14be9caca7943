/*
 * Runs as an IntentService: download intents queue up and onHandleIntent runs them one by one on
 * its worker thread, while onStartCommand records cancels on the main thread in the shared cancels
 * map. The worker reads that map before it starts and after every chunk it reads. Each outcome
 * goes out as a local broadcast built by message(), which copies every extra of the request so a
 * receiver can tell which download it is about. Progress broadcasts are throttled by time, and a
 * final one always comes before DOWNLOADED.
 */
package com.cyrirex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP(S) into EXTRA_TO_PATH, one download at a time, and tells
 * the outcome in local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * Each broadcast carries all the extras of the download intent. An answer whose type is in
 * EXTRA_UNACCEPTABLE_MIME_TYPES, or any other failure, ends in ERROR with EXTRA_ERROR_MESSAGE, and
 * the partial file is deleted.
 */
public class FileDownloader extends IntentService {
    /**
     * Carries EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP; without a timestamp it cancels
     * every queued or running download of that address.
     */
    public static final String ACTION_CANCEL = "com.cyrirex.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.cyrirex.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.cyrirex.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.cyrirex.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.cyrirex.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.cyrirex.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_ACCEPT_HEADER = "com.cyrirex.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyrirex.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set on download and cancel intents; a download without it counts as time 0, so any cancel of
     * its address covers it.
     */
    public static final String EXTRA_TIMESTAMP = "com.cyrirex.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.cyrirex.extra.PROGRESS_BYTES";
    /**
     * Taken from getContentLengthLong(), so it is -1 when the server gives no length.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.cyrirex.extra.TOTAL_BYTES";

    // the least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Address to the TIMESTAMP of its latest CANCEL. A download of that address whose own
     * TIMESTAMP is not later is cancelled, whether it runs or still waits; a later download of the
     * same address is not. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on the main thread, because a download that runs keeps the worker
     * thread until it ends. The CANCEL intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(from != null)
                this.cancels.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = this.cancels.get(from);
        // A cancel and a download with the same timestamp count as cancelled.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checked before any connection is opened, so a download cancelled while queued never
        // touches the network or the file.
        if(isCancelled(from, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        File file = new File(to);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only a 2xx status passes; a 404, for example, becomes an IOException with the code,
            // the message and the address, and ends in ERROR.
            if(code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            // "text/html; charset=utf-8" is compared as "text/html"
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Entries of the list must be lower-case and carry no parameters to match.
            if(type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type + ": " + from);

            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgressTime = System.currentTimeMillis();
            boolean cancelled = false;
            // Both streams are closed before the branches below run, so the file is closed when it
            // is deleted.
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while((count = in.read(buffer)) != -1) {
                    // Checked after a read and before the chunk is written, so the chunk just read
                    // is dropped and the partial file is deleted below.
                    if(isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // With 500 ms between broadcasts, a 3-second download sends about five or six
                    // PROGRESS broadcasts, plus the final one.
                    if(System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            if(cancelled) {
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // Always sent, so listeners see the full byte count even when the last throttled
            // update is old.
            broadcastProgress(intent, done, total);
            broadcast(BROADCAST_DOWNLOADED, intent);
        } catch(IOException | RuntimeException e) {
            file.delete();
            Intent i = message(BROADCAST_ERROR, intent);
            // e.toString() keeps the exception class along with its message.
            i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } finally {
            // Runs on every exit, including the early CANCELLED return.
            if(connection != null)
                connection.disconnect();
        }
    } // onHandleIntent

    private void broadcastProgress(Intent request, long done, long total) {
        Intent i = message(BROADCAST_PROGRESS, request);
        i.putExtra(EXTRA_PROGRESS_BYTES, done);
        i.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message(action, request));
    }

    // a broadcast with all the extras of the download intent
    private static Intent message(String action, Intent request) {
        Intent i = new Intent(action);
        // The receivers shown here add CATEGORY_DEFAULT to their filters, which lets them match
        // this category.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra, FROM_URI, TO_PATH and TIMESTAMP among them, so a receiver can match
        // the broadcast to its request.
        i.putExtras(request);
        return i;
    }
}
