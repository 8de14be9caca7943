/*
 * Adds nothing to TrackSource but its type name.
 */
package com.cyrirex;

/**
 * The {@link TrackSource} under the name that {@link MediaResolver.Listener} receives.
 */
public class MediaResult extends TrackSource {
    public MediaResult(String path) {
        super(path);
    }
}
