package com.cyrirex;

// SKELETON: to be completed (issue 5)
public interface TrackInfoListener extends TrackInfoCallback {
}
