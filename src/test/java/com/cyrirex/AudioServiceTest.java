/*
 * Drives AudioService through a ServiceController with intents from createPlayIntent, after
 * telling it of a playlist through its static hooks, and checks the MediaPlayer it creates and the
 * title of its foreground notification.
 */
package com.cyrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService plays the source a player hands it and names the playlist it was told of. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsSourceInForegroundNamingTrackAndPlaylist() {
        MediaPlayer[] players = new MediaPlayer[2];
        // Records created players: the first into slot 0, every later one into slot 1.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[players[0] == null ? 0 : 1] = player);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();

        // A static call made before any play, giving the service the playlist name that appears in
        // the title.
        AudioService.onPlaylistLoaded(new Playlist("p1", "Mix"));
        assertEquals("Playing Song from Mix", play(controller, "/cache/song.mp3", "Song"));
        assertEquals(DataSource.toDataSource("/cache/song.mp3"), shadowOf(players[0]).getDataSource());
        assertTrue(players[0].isPlaying());

        // A playlist known only through its expansion; the next track releases the previous player.
        AudioService.onPlaylistExpanded(new Playlist("p2", "Jazz"));
        assertEquals("Playing Tune from Jazz", play(controller, "/cache/tune.mp3", "Tune"));
        // END is the state after release, so starting the second track released the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).getState());
        assertTrue(players[1].isPlaying());
    }

    /** Starts the service with a player's play intent and returns its notification's title. */
    private static String play(ServiceController<AudioService> controller, String path, String title) {
        // Registers the path with a 1000 ms duration and no preparation delay, so the shadow
        // player can open and prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller.withIntent(AudioService.createPlayIntent(RuntimeEnvironment.getApplication(), path, title))
                .startCommand(0, 1);
        // Runs the main-looper work that follows the start command before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AudioService service = controller.get();
        assertEquals(R.id.audio_playback_notification, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }
}
