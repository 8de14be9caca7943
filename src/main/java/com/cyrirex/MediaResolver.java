/*
 * resolve() answers through the listener in one of two ways. It answers at once for a missing
 * address, a file already on disk or no network. Otherwise it answers later, from a broadcast
 * receiver that it registers before asking AudioCacheService to download. The receiver lives until
 * the first answer that matches the item's address, unregisters itself and then calls the
 * listener.
 */
package com.cyrirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Resolves a track to its cached file, downloading it through {@link AudioCacheService} when it
 * is not cached yet. Errors carry a code: -1 no address, -3 no network (both reported at once),
 * -2 the download ended in ERROR or CANCELLED.
 */
public class MediaResolver {
    public interface Listener {
        void onResult(MediaResult result);
        void onError(String message, int code);
    }

    public static final int ERROR_NO_ADDRESS = -1;
    public static final int ERROR_DOWNLOAD_FAILED = -2;
    public static final int ERROR_NO_NETWORK = -3;

    private final Context context;

    public MediaResolver(Context context) {
        this.context = context;
    }

    public void resolve(final AudioItem item, final Listener listener) {
        // Checked first: without an address nothing can be downloaded, and the cache's broadcasts
        // are matched by it.
        if (item.url == null || item.url.length() == 0) {
            listener.onError(this.context.getString(R.string.track_has_no_address), ERROR_NO_ADDRESS);
            return;
        }
        // A stored path is used only while its file still exists; a deleted file falls through to
        // a new download.
        if (item.path != null && new File(item.path).exists()) {
            listener.onResult(new MediaResult(item.path));
            return;
        }
        if (!NetworkChecker.isAvailable()) {
            listener.onError(this.context.getString(R.string.network_unavailable), ERROR_NO_NETWORK);
            return;
        }

        // Listens until the cache answers for this address, then stops listening.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Status changes are matched by EXTRA_FILE and other broadcasts by EXTRA_FROM_URI;
                // other statuses, such as DOWNLOADING, are ignored and the receiver keeps waiting.
                if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)) {
                    String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                    if (item.url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)) &&
                            (CacheItem.Status.ERROR.name().equals(status) ||
                             CacheItem.Status.CANCELLED.name().equals(status))) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onError(context.getString(R.string.unable_to_download_track), ERROR_DOWNLOAD_FAILED);
                    }
                }
                else if (item.url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    // DOWNLOADED or ALREADY_IN_CACHE
                    broadcastManager.unregisterReceiver(this);
                    // Storing the path lets the next resolve of this item take the file-exists
                    // branch without the network.
                    item.path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    listener.onResult(new MediaResult(item.path));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is started, so an answer sent right away is not missed.
        broadcastManager.registerReceiver(receiver, filter);

        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.context, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item.url);
        this.context.startService(intent);
    }
}
