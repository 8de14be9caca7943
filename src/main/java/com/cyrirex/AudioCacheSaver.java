/*
 * Works on the IntentService worker thread. It looks up the map that AudioCacheService registered
 * under the file name, writes it with AudioCacheMap.save to the same name in the files directory,
 * and reports a local broadcast. AudioCacheUpdater shares its notification builder but uses its
 * own id.
 */
package com.cyrirex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes AudioCacheService.getCache(EXTRA_FILENAME) to that file in the
 * app's files directory and broadcasts SAVED; or ERROR, or CANCELLED when the service is stopped
 * before it writes. Each broadcast carries EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.cyrirex.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.cyrirex.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.cyrirex.AudioCacheSaver.broadcast.ERROR";

    /**
     * Distinct from AudioCacheUpdater's id 2, so the two services' foreground notifications do not
     * replace each other.
     */
    static final int NOTIFICATION_ID = 1;

    // set when the service is stopped; a save not yet written is then dropped
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started only with startForegroundService: the service enters the foreground as it is
     * created, with a notification on the channel that AudioCacheService creates, and stays there
     * until it has handled its last intent. A start while it is in the foreground asks no more.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, notification(this));
    }

    static Notification notification(Context context) {
        // Ongoing, so the user cannot swipe it away while a write is in progress.
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String outcome;
        // A name with no registered map, for example one never loaded, ends as ERROR instead of
        // writing an empty file.
        if(map == null) {
            outcome = BROADCAST_ERROR;
        }
        else if(this.stopped) {
            outcome = BROADCAST_CANCELLED;
        }
        else {
            try {
                map.save(getFileStreamPath(filename));
                outcome = BROADCAST_SAVED;
            } catch(IOException e) {
                outcome = BROADCAST_ERROR;
            }
        }
        Intent i = new Intent(outcome);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed on, unlike the loader and updater, which copy every extra
        // of the request.
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }
}
