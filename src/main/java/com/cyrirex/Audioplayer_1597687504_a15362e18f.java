package com.cyrirex;

import android.content.Intent;

/**
 * The player screen, with the 1504 playlist manager. Its track info shows the track's cached
 * file.
 */
public class Audioplayer_1597687504_a15362e18f extends PlayerActivity {
    /** The error text that resolving a track left, kept by $16 for codes -1 and -3. */
    String sourceArtist;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    /** Whether the info dialog is up. */
    boolean trackInfoShown;

    @Override
    String getActionPrefix() {
        return Audioplayer_1597687504_a15362e18f_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1597687504_a15362e18f_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597687504_a15362e18f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1597687504_a15362e18f_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1597687504_a15362e18f_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String resolve(AudioItem item) {
        this.sourceArtist = null;
        new TrackSourceLoader(this).load(item, new Audioplayer_1597687504_a15362e18f$16(this, item));
        return this.sourceArtist;
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1597687504_a15362e18f$17(this, item);
    }

    @Override
    Runnable createNoFileCallback(AudioItem item) {
        return new Audioplayer_1597687504_a15362e18f$18(this, item);
    }

    @Override
    Runnable createFailureCallback() {
        return new Audioplayer_1597687504_a15362e18f$19(this);
    }

    @Override
    void onInfoDismissed() {
        this.trackInfoShown = false;
    }

    /** Plays the resolved track. */
    static void access$3300(Audioplayer_1597687504_a15362e18f player, AudioItem item, TrackSource source) {
        player.play(item, source);
    }

    /** Puts the track fields into the info text. */
    static void access$5100(Audioplayer_1597687504_a15362e18f player) {
        player.infoText = player.formatInfo(player.trackTitle, player.trackArtist, player.trackAlbum,
                player.trackGenre, player.trackComment, player.trackPath);
    }

    /** Ends the wait for the info. */
    static void access$5300(Audioplayer_1597687504_a15362e18f player) {
        player.endInfoWait();
    }

    /** Drops the previous info dialog, so that showDialog(2) builds it anew. */
    static void access$5500(Audioplayer_1597687504_a15362e18f player) {
        player.removeDialog(DIALOG_TRACK_INFO);
    }
}
