package com.cyrirex;

final class Audioplayer_1597687504_a15362e18f$17 implements TrackInfoCallback {
    final Audioplayer_1597687504_a15362e18f player;
    final AudioItem audioItem;

    Audioplayer_1597687504_a15362e18f$17(Audioplayer_1597687504_a15362e18f player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown. When trackInfo
        // is null, artist, album and genre become empty strings. The comment is always cleared.
        player.removeDialog(3);
        Audioplayer_1597687504_a15362e18f.access$5300(player);
        player.trackTitle = audioItem.title;
        if (trackInfo != null) {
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
        player.trackPath = audioItem.path;
        Audioplayer_1597687504_a15362e18f.access$5100(player);
        player.trackInfoShown = true;
        Audioplayer_1597687504_a15362e18f.access$5500(player);
        player.showDialog(2);
    }
}
