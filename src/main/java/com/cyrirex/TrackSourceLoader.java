package com.cyrirex;

// SKELETON: to be completed (issue 5)
public class TrackSourceLoader {
    public interface Listener {
        void onSourceReady(TrackSource source);
        void onArtist(String artist, int seconds);
    }
}
