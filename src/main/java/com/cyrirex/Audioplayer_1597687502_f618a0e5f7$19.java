package com.cyrirex;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. No info dialog is opened on this path.
 */
final class Audioplayer_1597687502_f618a0e5f7$19 implements Runnable {
    final Audioplayer_1597687502_f618a0e5f7 this$0;
    
    Audioplayer_1597687502_f618a0e5f7$19(Audioplayer_1597687502_f618a0e5f7 player) {
        this$0 = player;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
