package com.cyrirex;

final class Audioplayer_1597687504_a15362e18f$16 implements TrackSourceLoader.Listener {
    final Audioplayer_1597687504_a15362e18f player;
    final AudioItem audioItem;

    Audioplayer_1597687504_a15362e18f$16(Audioplayer_1597687504_a15362e18f player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onSourceReady(TrackSource dataSource) {
        Audioplayer_1597687504_a15362e18f.access$3300(player, audioItem, dataSource);
    }

    @Override
    public final void onArtist(String artist, int seconds) {
        // Only the seconds values -3 and -1 store the artist. Any other value discards it.
        if (seconds == -3 || seconds == -1) {
            player.sourceArtist = artist;
        }
    }
}
