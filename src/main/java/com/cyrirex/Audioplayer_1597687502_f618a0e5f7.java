package com.cyrirex;

import android.app.Activity;

// SKELETON: to be completed (issue 5)
public class Audioplayer_1597687502_f618a0e5f7 extends Activity {
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
    boolean showingInfo;

    static void access$3300(Audioplayer_1597687502_f618a0e5f7 player, AudioItem item, MediaResult result) { }
    static void access$5100(Audioplayer_1597687502_f618a0e5f7 player) { }
    static void access$5300(Audioplayer_1597687502_f618a0e5f7 player) { }
    static void access$5500(Audioplayer_1597687502_f618a0e5f7 player) { }
}
