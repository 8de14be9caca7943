package com.cyrirex;

// SKELETON: to be completed (issue 5)
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
