package com.cyrirex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be completed (issue 5)
public class AudioService extends Service {
    public static final String ACTION_PLAY = "com.cyrirex.AudioService.action.PLAY";
    public static final String EXTRA_SOURCE = "com.cyrirex.AudioService.extra.SOURCE";
    public static final String EXTRA_TITLE = "com.cyrirex.AudioService.extra.TITLE";

    /** The intent that has this service play a source (a file path or an address), named by title. */
    static Intent createPlayIntent(Context context, String source, String title) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_TITLE, title);
    }

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
