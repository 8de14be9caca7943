package com.cyrirex;

final class Audioplayer_1597687504_a15362e18f$18 implements Runnable {
    final Audioplayer_1597687504_a15362e18f player;
    final AudioItem audioItem;

    Audioplayer_1597687504_a15362e18f$18(Audioplayer_1597687504_a15362e18f player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the track-info callback with no info available, except that access$5500
        // runs before the track fields are set.
        player.removeDialog(3);
        Audioplayer_1597687504_a15362e18f.access$5300(player);
        Audioplayer_1597687504_a15362e18f.access$5500(player);
        player.trackTitle = audioItem.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackPath = audioItem.path;
        Audioplayer_1597687504_a15362e18f.access$5100(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
