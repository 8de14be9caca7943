/*
 * Handles each SET_DOWNLOADED request on the worker thread. It picks the map registered for the
 * file name, or else loads it from the files directory, or else starts an empty one at the default
 * capacity. It then sets the key's path, saved flag and status and writes the whole map back with
 * save. A map loaded or created here is written but never registered.
 */
package com.cyrirex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A foreground service for ACTION_SET_DOWNLOADED: records EXTRA_KEY as saved and DOWNLOADED at
 * EXTRA_PATH in the cache file EXTRA_AUDIO_CACHE_FILENAME, for a download that ended after its
 * cache stopped being current. The map registered for that file takes the entry too, so that a
 * later save of it keeps it. Broadcasts SAVED; or ERROR, or CANCELLED when the service is stopped
 * before it writes. Each broadcast carries the extras of the intent (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.cyrirex.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.cyrirex.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.cyrirex.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.cyrirex.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cyrirex.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.cyrirex.extra.KEY";
    public static final String EXTRA_PATH = "com.cyrirex.extra.PATH";

    static final int NOTIFICATION_ID = 2;

    // set when the service is stopped; an update not yet made is then dropped
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started only with startForegroundService: the service enters the foreground as it is
     * created, with a notification on the channel that AudioCacheService creates, and stays there
     * until it has handled its last intent. A start while it is in the foreground asks no more.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the same notification as AudioCacheSaver, under its own id 2.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if(!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String outcome;
        // Checked once before any read or write; a stop after this point does not halt the update.
        if(this.stopped) {
            outcome = BROADCAST_CANCELLED;
        }
        else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if(map == null) {
                    // A corrupt file throws from load, and the request ends as ERROR with nothing
                    // written.
                    map = file.exists()
                            ? AudioCacheMap.load(file, AudioCacheService.getDefaultCapacity())
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                // setPath adds the key if missing, which can evict the oldest entry and delete its
                // saved file. A map made here has no listeners, so that deletion goes unreported.
                map.setPath(key, path);
                map.setSaved(key, true);
                // On a registered map this tells its status listener of DOWNLOADED.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Overwrites the file with the whole map, so the entries read from it are kept.
                map.save(file);
                outcome = BROADCAST_SAVED;
            } catch(IOException | IllegalArgumentException e) {
                outcome = BROADCAST_ERROR;
            }
        }
        Intent i = new Intent(outcome);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }
}
