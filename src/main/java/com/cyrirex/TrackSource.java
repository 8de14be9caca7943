/*
 * Holds one path, fixed at construction, with no checks on it.
 */
package com.cyrirex;

/**
 * A resolved track: the cached file that a player hands to {@link AudioService}.
 */
public class TrackSource {
    public final String path;

    public TrackSource(String path) {
        this.path = path;
    }
}
