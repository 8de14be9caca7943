/*
 * A single-method interface, so a lambda can serve as one.
 */
package com.cyrirex;

/**
 * Receives the metadata read from a track's cached file, or null when the file holds none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
