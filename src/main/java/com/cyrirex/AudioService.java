/*
 * Started, never bound. Each PLAY start posts a foreground notification built from the title and
 * the playlist name last stored in a static volatile field. It then replaces any current
 * MediaPlayer with a new one that starts itself once asynchronously prepared. The playlist
 * managers write that field through onPlaylistLoaded and onPlaylistExpanded, and onDestroy
 * releases the player.
 */
package com.cyrirex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's playback service. It plays, with a MediaPlayer, the source that a player hands it in
 * an ACTION_PLAY intent, as a foreground service whose notification names the track and the
 * playlist that the playlist managers last told it of.
 */
public class AudioService extends Service {
    public static final String ACTION_PLAY = "com.cyrirex.AudioService.action.PLAY";
    public static final String EXTRA_SOURCE = "com.cyrirex.AudioService.extra.SOURCE";
    public static final String EXTRA_TITLE = "com.cyrirex.AudioService.extra.TITLE";

    public static final String CHANNEL_ID = "audio_playback";
    /**
     * A resource id serves as the notification id; each play reposts under it, so the notification
     * is replaced rather than added.
     */
    public static final int NOTIFICATION_AUDIO_PLAYBACK = R.id.audio_playback_notification;

    /** The intent that has this service play a source (a file path or an address), named by title. */
    static Intent createPlayIntent(Context context, String source, String title) {
        // An explicit intent: the component is set and the data URI left null.
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_TITLE, title);
    }

    /**
     * The playlist that the tracks played belong to. The managers set it from their worker
     * threads, so it is volatile.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * The managers pass the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    private MediaPlayer mediaPlayer;

    /**
     * The channel uses low importance, like the download channel of AudioCacheService.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist from Android 8 on; earlier, NotificationCompat ignores the channel id.
        // Recreating an existing channel on a later onCreate does no harm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    this.getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    } // onCreate

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioService.action.PLAY
        if(ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_SOURCE), intent.getStringExtra(EXTRA_TITLE));
        }
        // If the system kills the process, the service is not restarted to replay the last start.
        return START_NOT_STICKY;
    } // onStartCommand

    /**
     * Enters the foreground with a notification naming the track and its playlist, releases the
     * player of the previous track and starts a new one on the source once it is prepared.
     */
    private void play(String source, String title) {
        // The volatile field is read once, so the null check and the name shown refer to the same
        // playlist.
        Playlist playlist = AudioService.playlist;
        // A playlist set on a manager directly, never loaded, has not been told to this service.
        String playlistName = (playlist != null) ? playlist.name : "";
        Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(this.getString(R.string.now_playing, title, playlistName))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Called on every play, which also updates the text of a notification already shown.
        this.startForeground(NOTIFICATION_AUDIO_PLAYBACK, notification);

        if(this.mediaPlayer != null) {
            // Only one player exists at a time; releasing the old one also ends its playback or
            // pending preparation.
            this.mediaPlayer.release();
        }
        this.mediaPlayer = new MediaPlayer();
        try {
            this.mediaPlayer.setDataSource(source);
            // Prepared off the main thread, which an address may take long for.
            this.mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be set leaves no player, so the next play or onDestroy sees
            // null.
            e.printStackTrace();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    } // play

    @Override
    public void onDestroy() {
        if(this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        super.onDestroy();
    } // onDestroy

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start intents.
        return null;
    }
}
