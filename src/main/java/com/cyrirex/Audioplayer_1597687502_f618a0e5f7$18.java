package com.cyrirex;

/**
 * Same outcome as a null TrackInfo, but access$5500 runs before the info fields are filled, not
 * after.
 */
final class Audioplayer_1597687502_f618a0e5f7$18 implements Runnable {
    final Audioplayer_1597687502_f618a0e5f7 this$0;
    final AudioItem val$audioItem;
    
    Audioplayer_1597687502_f618a0e5f7$18(Audioplayer_1597687502_f618a0e5f7 player, AudioItem audioitem) {
        this$0 = player;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1597687502_f618a0e5f7.access$5300(this$0);
        Audioplayer_1597687502_f618a0e5f7.access$5500(this$0);
        // Only the title and URL are known here. Every other field is cleared to an empty string.
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$audioItem.url;
        Audioplayer_1597687502_f618a0e5f7.access$5100(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }
}
