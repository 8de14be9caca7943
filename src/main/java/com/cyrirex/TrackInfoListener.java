package com.cyrirex;

/**
 * {@link TrackInfoCallback} under the name that one of the two player screens uses.
 */
public interface TrackInfoListener extends TrackInfoCallback {
}
