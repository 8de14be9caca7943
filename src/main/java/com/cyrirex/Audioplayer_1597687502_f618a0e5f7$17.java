package com.cyrirex;

/**
 * Fills the info fields from the track info and the captured item, then shows dialog 2.
 */
final class Audioplayer_1597687502_f618a0e5f7$17 implements TrackInfoListener {
    final Audioplayer_1597687502_f618a0e5f7 this$0;
    final AudioItem val$audioItem;
    
    Audioplayer_1597687502_f618a0e5f7$17(Audioplayer_1597687502_f618a0e5f7 player, AudioItem audioitem) {
        this$0 = player;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1597687502_f618a0e5f7.access$5300(this$0);
        this$0.infoTitle = val$audioItem.title;
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$audioItem.url;
        Audioplayer_1597687502_f618a0e5f7.access$5100(this$0);
        // Set before showDialog so the flag is already true when the dialog is created.
        this$0.showingInfo = true;
        Audioplayer_1597687502_f618a0e5f7.access$5500(this$0);
        this$0.showDialog(2);
    }
}
