package com.cyrirex;

/**
 * Forwards a resolved result for the audio item captured when this listener was created.
 */
final class Audioplayer_1597687502_f618a0e5f7$16 implements MediaResolver.Listener {
    final Audioplayer_1597687502_f618a0e5f7 this$0;
    final AudioItem val$audioItem;
    
    Audioplayer_1597687502_f618a0e5f7$16(Audioplayer_1597687502_f618a0e5f7 player, AudioItem audioitem) {
        this$0 = player;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void onResult(MediaResult result) {
        Audioplayer_1597687502_f618a0e5f7.access$3300(this$0, val$audioItem, result);
    }
    
    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message. Any other error code is ignored here.
        if (i == -3 || i == -1) {
            this$0.errorMessage = s;
        }
    }
}
