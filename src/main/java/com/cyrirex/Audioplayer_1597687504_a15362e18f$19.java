package com.cyrirex;

import android.widget.Toast;

final class Audioplayer_1597687504_a15362e18f$19 implements Runnable {
    final Audioplayer_1597687504_a15362e18f player;

    Audioplayer_1597687504_a15362e18f$19(Audioplayer_1597687504_a15362e18f player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Used when track info cannot be obtained. Dialog 3 is removed and a long toast is shown.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
