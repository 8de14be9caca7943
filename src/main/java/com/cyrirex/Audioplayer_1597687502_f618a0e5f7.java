package com.cyrirex;

import android.content.Intent;

/**
 * The player screen (classic version), with the 1502 playlist manager. Its track info shows the
 * track's address.
 */
public class Audioplayer_1597687502_f618a0e5f7 extends PlayerActivity {
    /** The error text that resolving a track left, kept by $16 for codes -1 and -3. */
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
        this.errorMessage = null;
        new MediaResolver(this).resolve(item, new Audioplayer_1597687502_f618a0e5f7$16(this, item));
        return this.errorMessage;
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1597687502_f618a0e5f7$17(this, item);
    }

    @Override
    Runnable createNoFileCallback(AudioItem item) {
        return new Audioplayer_1597687502_f618a0e5f7$18(this, item);
    }

    @Override
    Runnable createFailureCallback() {
        return new Audioplayer_1597687502_f618a0e5f7$19(this);
    }

    @Override
    void onInfoDismissed() {
        this.showingInfo = false;
    }

    /** Plays the resolved track. */
    static void access$3300(Audioplayer_1597687502_f618a0e5f7 player, AudioItem item, MediaResult result) {
        player.play(item, result);
    }

    /** Puts the info fields into the info text. */
    static void access$5100(Audioplayer_1597687502_f618a0e5f7 player) {
        player.infoText = player.formatInfo(player.infoTitle, player.infoArtist, player.infoAlbum,
                player.infoGenre, player.infoComment, player.infoUrl);
    }

    /** Ends the wait for the info. */
    static void access$5300(Audioplayer_1597687502_f618a0e5f7 player) {
        player.endInfoWait();
    }

    /** Drops the previous info dialog, so that showDialog(2) builds it anew. */
    static void access$5500(Audioplayer_1597687502_f618a0e5f7 player) {
        player.removeDialog(DIALOG_TRACK_INFO);
    }
}
