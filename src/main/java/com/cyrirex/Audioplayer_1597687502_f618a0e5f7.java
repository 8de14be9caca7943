/*
 * Adapts PlayerActivity to the 1502 manager. The manager hooks forward to its static members.
 * resolve hands each item to a MediaResolver with a ResolveListener that plays results or records
 * error text. Three callbacks fill the info fields, format them into infoText and manage the
 * loading and info dialogs. showingInfo is raised by the callbacks that show the info dialog and
 * lowered by onInfoDismissed.
 */
package com.cyrirex;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen (classic version), with the 1502 playlist manager. Its track info shows the
 * track's address.
 */
public class Audioplayer_1597687502_f618a0e5f7 extends PlayerActivity {
    /** The error text that resolving a track left, kept by ResolveListener for codes -1 and -3. */
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
    /** Whether the info dialog is up. */
    boolean showingInfo;

    @Override
    String getActionPrefix() {
        return Audioplayer_1597687502_f618a0e5f7_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1597687502_f618a0e5f7_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597687502_f618a0e5f7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1597687502_f618a0e5f7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1597687502_f618a0e5f7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String resolve(AudioItem item) {
        // Cleared first so the result reflects only this call. The returned text is whatever
        // onError stored before resolve returned; an error reported later only sets the field.
        this.errorMessage = null;
        // A new MediaResolver per call, given this activity.
        new MediaResolver(this).resolve(item, new ResolveListener(this, item));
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
        // The counterpart of the flag that InfoCallback and NoFileCallback raise before showing
        // the dialog.
        this.showingInfo = false;
    }

    /** Puts the info fields into the info text. */
    void updateInfoText() {
        // The url fills the last slot, where the 1504 player passes the cached path instead.
        this.infoText = this.formatInfo(this.infoTitle, this.infoArtist, this.infoAlbum,
                this.infoGenre, this.infoComment, this.infoUrl);
    }

    /**
     * Forwards a resolved result for the audio item captured when this listener was created.
     */
    static final class ResolveListener implements MediaResolver.Listener {
        final Audioplayer_1597687502_f618a0e5f7 player;
        final AudioItem audioItem;

        ResolveListener(Audioplayer_1597687502_f618a0e5f7 player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(MediaResult result) {
            // Plays the item captured at creation, not whatever item is current when the result
            // arrives.
            player.play(audioItem, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message. Any other error code is ignored here.
            if (code == MediaResolver.ERROR_NO_NETWORK || code == MediaResolver.ERROR_NO_ADDRESS) {
                // A later matching error replaces an earlier message; with no match the field
                // keeps what it held.
                player.errorMessage = message;
            }
        }
    }

    /**
     * Fills the info fields from the track info and the captured item, then shows the info dialog.
     */
    static final class InfoCallback implements TrackInfoListener {
        final Audioplayer_1597687502_f618a0e5f7 player;
        final AudioItem audioItem;

        InfoCallback(Audioplayer_1597687502_f618a0e5f7 player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The loading dialog is removed before the info dialog is shown.
            player.removeDialog(DIALOG_LOADING_TRACK_INFO);
            // Ends the wait for info before the fields change, as NoFileCallback also does.
            player.endInfoWait();
            player.infoTitle = audioItem.title;
            if (info != null) {
                // Copied as given, so a null artist, album or genre inside a non-null info stays
                // null.
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                player.infoGenre = info.genre;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            player.infoComment = "";
            player.infoUrl = audioItem.url;
            player.updateInfoText();
            // Set before showDialog so the flag is already true when the dialog is created.
            player.showingInfo = true;
            // removeDialog discards the cached managed dialog, so showDialog builds a new one from
            // the fresh infoText instead of reshowing the old text.
            player.removeDialog(DIALOG_TRACK_INFO);
            player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Same outcome as a null TrackInfo, but the previous info dialog is dropped before the info
     * fields are filled, not after.
     */
    static final class NoFileCallback implements Runnable {
        final Audioplayer_1597687502_f618a0e5f7 player;
        final AudioItem audioItem;

        NoFileCallback(Audioplayer_1597687502_f618a0e5f7 player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            player.removeDialog(DIALOG_LOADING_TRACK_INFO);
            player.endInfoWait();
            player.removeDialog(DIALOG_TRACK_INFO);
            // Only the title and URL are known here. Every other field is cleared to an empty string.
            player.infoTitle = audioItem.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            // The info shows the address even here, since url comes from the item, not from track
            // info.
            player.infoUrl = audioItem.url;
            player.updateInfoText();
            player.showingInfo = true;
            player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the loading dialog and shows a long toast. No info dialog is opened on this path.
     */
    static final class FailureCallback implements Runnable {
        final Audioplayer_1597687502_f618a0e5f7 player;

        FailureCallback(Audioplayer_1597687502_f618a0e5f7 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            player.removeDialog(DIALOG_LOADING_TRACK_INFO);
            // Unlike the other callbacks it neither calls endInfoWait nor touches showingInfo or
            // the info fields, so any earlier info stays in place.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
