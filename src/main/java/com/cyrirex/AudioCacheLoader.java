/*
 * Handles one request at a time on the IntentService worker thread. It resolves the name against
 * the files directory and parses the file with AudioCacheMap.load at the service's default
 * capacity. It hands the map to AudioCacheService.putCache unless a stop came during the read,
 * then reports the outcome as a local broadcast.
 */
package com.cyrirex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files directory, registers the map with
 * AudioCacheService.putCache and broadcasts LOADED; or FILE_NOT_FOUND, ERROR, or CANCELLED when the
 * service is stopped while it reads. Each broadcast carries EXTRA_FILENAME and sends
 * EXTRA_MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.cyrirex.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.cyrirex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.cyrirex.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.cyrirex.AudioCacheLoader.broadcast.CANCELLED";

    // set when the service is stopped; the map read then is not registered
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // getFileStreamPath resolves the bare name inside the app's private files directory, the
        // same place AudioCacheSaver writes to.
        File file = getFileStreamPath(filename);
        String outcome;
        if(!file.exists()) {
            outcome = BROADCAST_FILE_NOT_FOUND;
        }
        else {
            try {
                AudioCacheMap map = AudioCacheMap.load(file, AudioCacheService.getDefaultCapacity());
                // Checked after the read, which may be long, so a map read while onDestroy ran on
                // the main thread is dropped rather than registered.
                if(this.stopped) {
                    outcome = BROADCAST_CANCELLED;
                }
                else {
                    AudioCacheService.putCache(filename, map);
                    outcome = BROADCAST_LOADED;
                }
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
