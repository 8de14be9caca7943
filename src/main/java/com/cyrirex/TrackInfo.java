/*
 * A plain holder: the constructor stores the three values as given, and the public fields stay
 * writable.
 */
package com.cyrirex;

/**
 * The metadata read from a track's cached file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
