package com.cyrirex;

import android.app.Activity;

// SKELETON: to be completed (issue 5)
public class Audioplayer_1597687504_a15362e18f extends Activity {
    String sourceArtist;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean trackInfoShown;

    static void access$3300(Audioplayer_1597687504_a15362e18f player, AudioItem item, TrackSource source) { }
    static void access$5100(Audioplayer_1597687504_a15362e18f player) { }
    static void access$5300(Audioplayer_1597687504_a15362e18f player) { }
    static void access$5500(Audioplayer_1597687504_a15362e18f player) { }
}
