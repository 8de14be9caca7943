/*
 * Adapts PlayerActivity to the 1504 manager in the same way as the 1502 player. Manager hooks
 * forward to static members. resolve hands the item to a TrackSourceLoader whose ResolveListener
 * plays the ready source or records error text. Three callbacks fill the track fields and manage
 * the loading and info dialogs. Its info's last field is the item's cached path, not its address.
 */
package com.cyrirex;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen, with the 1504 playlist manager. Its track info shows the track's cached
 * file.
 */
public class Audioplayer_1597687504_a15362e18f extends PlayerActivity {
    /** The error text that resolving a track left, kept by ResolveListener for codes -1 and -3. */
    String errorMessage;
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
        // getSharedPlaylist and setSharedPlaylist are the manager's static methods, called without
        // an instance.
        return Audioplayer_1597687504_a15362e18f_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1597687504_a15362e18f_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String resolve(AudioItem item) {
        // Cleared first; only an error stored before load returns is handed back, and a later
        // onError just sets the field.
        this.errorMessage = null;
        // A new TrackSourceLoader per call, with a listener tied to this item.
        new TrackSourceLoader(this).load(item, new ResolveListener(this, item));
        return this.errorMessage;
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new InfoCallback(this, item);
    }

    @Override
    Runnable createNoFileCallback(AudioItem item) {
        return new NoFileCallback(this, item);
    }

    @Override
    Runnable createFailureCallback() {
        return new FailureCallback(this);
    }

    @Override
    void onInfoDismissed() {
        this.trackInfoShown = false;
    }

    /** Puts the track fields into the info text. */
    void updateInfoText() {
        // trackPath fills the slot where the 1502 player passes the address.
        this.infoText = this.formatInfo(this.trackTitle, this.trackArtist, this.trackAlbum,
                this.trackGenre, this.trackComment, this.trackPath);
    }

    static final class ResolveListener implements TrackSourceLoader.Listener {
        final Audioplayer_1597687504_a15362e18f player;
        final AudioItem audioItem;

        ResolveListener(Audioplayer_1597687504_a15362e18f player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onSourceReady(TrackSource dataSource) {
            // Plays the item captured when the listener was made, with the source the loader
            // produced.
            player.play(audioItem, dataSource);
        }

        @Override
        public final void onError(String message, int code) {
            // Only the codes -3 and -1 store the message. Any other code discards it.
            if (code == MediaResolver.ERROR_NO_NETWORK || code == MediaResolver.ERROR_NO_ADDRESS) {
                // The codes compared are MediaResolver's constants, though the listener belongs to
                // TrackSourceLoader; a later matching error replaces an earlier message.
                player.errorMessage = message;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final Audioplayer_1597687504_a15362e18f player;
        final AudioItem audioItem;

        InfoCallback(Audioplayer_1597687504_a15362e18f player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The loading dialog is removed before the fields are filled and the info dialog is
            // shown. When trackInfo is null, artist, album and genre become empty strings. The
            // comment is always cleared.
            player.removeDialog(DIALOG_LOADING_TRACK_INFO);
            // The wait ends before the fields change, matching NoFileCallback.
            player.endInfoWait();
            player.trackTitle = audioItem.title;
            if (trackInfo != null) {
                // Copied as given, so a null field inside a non-null trackInfo stays null.
                player.trackArtist = trackInfo.artist;
                player.trackAlbum = trackInfo.album;
                player.trackGenre = trackInfo.genre;
            }
            else {
                player.trackArtist = "";
                player.trackAlbum = "";
                player.trackGenre = "";
            }
            player.trackComment = "";
            // The path is null until something sets it, since AudioItem's constructor leaves it
            // unset.
            player.trackPath = audioItem.path;
            player.updateInfoText();
            // Raised before showDialog so the flag is already true when the dialog is built;
            // onInfoDismissed lowers it.
            player.trackInfoShown = true;
            // removeDialog drops the cached managed dialog, so showDialog builds a new one with
            // the new infoText rather than reusing the old.
            player.removeDialog(DIALOG_TRACK_INFO);
            player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoFileCallback implements Runnable {
        final Audioplayer_1597687504_a15362e18f player;
        final AudioItem audioItem;

        NoFileCallback(Audioplayer_1597687504_a15362e18f player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Same result as the track-info callback with no info available, except that the
            // previous info dialog is dropped before the track fields are set.
            player.removeDialog(DIALOG_LOADING_TRACK_INFO);
            player.endInfoWait();
            player.removeDialog(DIALOG_TRACK_INFO);
            player.trackTitle = audioItem.title;
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
            player.trackComment = "";
            // Even with no file, the info shows the item's path field as it stands.
            player.trackPath = audioItem.path;
            player.updateInfoText();
            player.trackInfoShown = true;
            player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class FailureCallback implements Runnable {
        final Audioplayer_1597687504_a15362e18f player;

        FailureCallback(Audioplayer_1597687504_a15362e18f player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Used when track info cannot be obtained. The loading dialog is removed and a long
            // toast is shown.
            player.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
